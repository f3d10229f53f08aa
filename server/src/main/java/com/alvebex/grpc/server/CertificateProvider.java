package com.alvebex.grpc.server;

import java.io.File;
import java.util.Optional;

/**
 * Interface to provide certificates to for Transport Layer security. The certificates must be in
 * <a href="https://en.wikipedia.org/wiki/X.509#Certificate_filename_extensions">PEM</a> format in
 * order for the protocol to work properly. The PEM is Base64 encoded DER certificate formatted
 * according to <a href="https://www.rfc-editor.org/rfc/rfc1422">RFC 1422</a>.
 *
 * @see <a href="https://www.rfc-editor.org/rfc/rfc1422">RFC 1422</a>
 * @see <a href="https://www.rfc-editor.org/rfc/rfc7468.html">RFC 7468</a>
 */
public interface CertificateProvider {

  /**
   * The TLS certificate chain, sometimes referred to as a cert chain or certificate path. This is a
   * sequence of X.509 certificates, from the server to the CA, in ASCII PEM format.
   *
   * <p>X.509 certificates are usually stored in one of the two PEM or DER formats.
   *
   * <p>PEM encoding is an ASCII representation of a binary certificate, which would be encoded in
   * binary as DER. The PEM encoding is Base64 representation with header and footer lines:
   *
   * <pre>
   * -----BEGIN CERTIFICATE-----
   * <Base 64 Encoding>
   * -----END CERTIFICATE-----
   * </pre>
   *
   * @return the certificate, or an empty optional.
   */
  Optional<File> loadCertificate();

  /**
   * The private key of the certificate, in ASCII PEM format. The key format must be PKCS#8. See <a
   * href="https://www.rfc-editor.org/rfc/rfc7468.html#section-11">RFC 7468 Section 11</a>. This
   * file is usually named: server.pem
   *
   * <p>Encryption of the private key is currently not supported.
   *
   * @return the private key, or an empty optional.
   */
  Optional<File> loadPrivateKey();

  /**
   * The default implementation of the certificate and private key providers. The provider looks for
   * the certificate and private key in the directory specified by the environment variable
   * {@code CERTS_PATH} or defaults to {@code /etc/extenda/certs} ({@code server.crt} and {@code
   * server.pem}).
   */
  static CertificateProvider defaultProvider() {
    return new CertificateProvider() {
      // The directory is read once, when the provider is created, so a later change to CERTS_PATH
      // has no effect on this instance.
      final String certsDir = System.getenv().getOrDefault("CERTS_PATH", "/etc/extenda/certs");

      @Override
      public Optional<File> loadCertificate() {
        // The chain must be named server.crt inside the certs directory; any other name is not
        // found.
        var crt = new File(certsDir, "server.crt");
        // isFile() is false for a missing path or a directory, so either one yields an empty
        // optional rather than a file that would fail later.
        return crt.isFile() ? Optional.of(crt) : Optional.empty();
      }

      @Override
      public Optional<File> loadPrivateKey() {
        var pem = new File(certsDir, "server.pem");
        // Same rule as the certificate: TLS is only enabled when both this and the certificate are
        // present.
        return pem.isFile() ? Optional.of(pem) : Optional.empty();
      }
    };
  }
}
