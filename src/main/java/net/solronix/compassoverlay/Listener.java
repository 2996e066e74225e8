/*
 * Empty type that CompassView implements to pass itself to a manager's addListener.
 */
package net.solronix.compassoverlay;

interface Listener {
}
