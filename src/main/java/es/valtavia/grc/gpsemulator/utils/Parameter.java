/*
 * Declares an empty utility class with no fields or methods.
 */
package es.valtavia.grc.gpsemulator.utils;

public class Parameter {

}
