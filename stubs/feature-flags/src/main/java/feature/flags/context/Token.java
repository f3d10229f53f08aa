// Stand-in for the feature-flag library, which no registry serves (see README.md).
package feature.flags.context;

/**
 * The raw Authorization value of a call. It is kept as given and not verified.
 *
 * @param value the raw value.
 */
public record Token(String value) {

  /**
   * Wrap a raw Authorization value.
   *
   * @param value the raw value.
   * @return the token.
   */
  public static Token of(String value) {
    return new Token(value);
  }
}
