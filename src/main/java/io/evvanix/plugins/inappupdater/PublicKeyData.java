package io.evvanix.plugins.inappupdater;

/**
 * The public key that update signatures are checked with: RSA, X.509, Base64. This is the
 * development key; its private half is stubs/development-private-key.pem.
 */
public class PublicKeyData {
    /**
     * Decoded with Base64.getMimeDecoder in Verification, which skips line breaks, so the key may
     * be split over lines.
     */
    public static final String text = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAubbBLQ/Urbi6Y4ZSE1YB3YzNq0ygBHtCabbGzXCKyy42wor/I6p6picXj14DdEHyA+Og0XExNq3w05cMxCtfAwUziIEMpKEIIZCNvERvDGDCFw9GrS8E3/DMNmwm5QZ/hyBZ8pNFdgwDXaltmaxPPjNYF3KuEFMai+R97IScLemWp+/T+VK3sOKwCeyFKfMdGDonku4tYaLwx0yWA2XYupMFnQvyjskvPSa22nrStBU1AZQoH5JAR/maAUAby5TSLgqlEfymwj4lh5Q3+Ehz63Qp2MJHDZHQxW6kkx/2jUM1WfqwWozZTbCWq8346lycQ2TfYiJZ8PcZYlNqBS+YtQIDAQAB";
}
