/*
 * Declares an empty model type with no fields or methods of its own.
 */
package my.com.valletra.fobobike2.models;

public class Version{
}
