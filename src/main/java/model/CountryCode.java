package model;

/**
 * One country of the dial-code list: a dial code with its leading '+' and the country's name.
 * Ordered by name, then by dial code.
 */
public class CountryCode implements Comparable<CountryCode> {
    private final String dialCode;
    private final String name;

    public CountryCode(String dialCode, String name) {
        this.dialCode = dialCode;
        this.name = name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(CountryCode other) {
        int byName = name.compareToIgnoreCase(other.name);
        return byName != 0 ? byName : dialCode.compareTo(other.dialCode);
    }
}
