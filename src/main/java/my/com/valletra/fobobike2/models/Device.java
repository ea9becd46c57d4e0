/*
 * Model type with no state, holding only a no-argument constructor.
 */
package my.com.valletra.fobobike2.models;

public class Device {

    public Device() {
    }
}
