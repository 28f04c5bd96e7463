/*
 * Signals that a required configuration property has no value; the property name is also the
 * exception message.
 */
package su.obvaza.licence.online;

public class PropertyNotSetException extends IllegalArgumentException {

    private final String propertyName;

    public PropertyNotSetException(String propertyName) {
        super(propertyName);
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

}
