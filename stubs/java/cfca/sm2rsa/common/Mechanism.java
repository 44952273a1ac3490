package cfca.sm2rsa.common;

/**
 * Stand-in (stubs/): names a signature mechanism, such as "SM3withSM2" or "SHA256withRSAEncryption".
 */
public class Mechanism {

    private final String name;

    public Mechanism(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
