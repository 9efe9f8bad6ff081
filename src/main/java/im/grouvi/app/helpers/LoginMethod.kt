/*
 * Maps login method names to enum values; fromRawValue returns null for unknown names.
 */
package im.grouvi.app.helpers

enum class LoginMethod(val rawValue: String) {

  PHONE("phone"),
  EMAIL("email"),
  FACEBOOK("facebook"),
  GOOGLE("google");

  companion object {
    private val map = LoginMethod.values().associateBy { it.rawValue }
    fun fromRawValue(rawValue: String) = map[rawValue]
  }

}
