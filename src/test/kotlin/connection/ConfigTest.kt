/*
 * Checks the JSON mapping of the client configuration types with the default Json instance. A full
 * ClientConfig and ConnectionInfo must decode, re-encode and compare equal. A ConnectionInfo
 * document lacking a required field must be refused, and the known access levels must be every
 * entry except Unknown.
 */
package connection

import com.jetbrains.codeWithMe.config.AccessLevel
import com.jetbrains.codeWithMe.config.AccessLevelCompanion
import com.jetbrains.codeWithMe.config.Artifact
import com.jetbrains.codeWithMe.config.ClientConfig
import com.jetbrains.codeWithMe.config.ConnectionInfo
import com.jetbrains.codeWithMe.config.ConnectionMode
import com.jetbrains.codeWithMe.config.ConnectionOptions
import com.jetbrains.codeWithMe.config.Extension
import com.jetbrains.codeWithMe.config.JreInfo
import com.jetbrains.codeWithMe.config.Module
import com.jetbrains.codeWithMe.config.Tag
import com.jetbrains.codeWithMe.config.Vendor
import java.net.URI
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertEquals

class ConfigTest {
  @Test
  fun `client config and connection info survive a JSON round trip`() {
    // Each nested object maps to its own type, and the explicit null for jreBuildId must decode
    // too.
    val json = """{"name":"c","version":"1","clientArtifact":{"url":"u","checksum":"s"},"clientUrl":"cu","jreUrl":"ju",""" +
               """"clientBuildId":"b","jreBuildId":null,"jreInfo":{"version":"17"},"extraArtifacts":[{"url":"x"}],""" +
               """"vendor":{"name":"v"},"tags":[{"name":"t"}]}"""
    val config = Json.decodeFromString<ClientConfig>(json)
    assertEquals(Artifact("u", "s"), config.clientArtifact)
    assertEquals(JreInfo("17"), config.jreInfo)
    assertEquals(Vendor("v"), config.vendor)
    assertEquals(setOf(Tag("t")), config.tags)
    // Encoding and decoding again must give an equal object, so no field may be lost or changed on
    // the way.
    assertEquals(config, Json.decodeFromString<ClientConfig>(Json.encodeToString(config)))

    val info = ConnectionInfo("n", null, URI("tcp://localhost:1"), URI("https://join.invalid/x?y=1"), ConnectionMode.Relay,
                              setOf(Module("m")), "tok", listOf(Extension("e", "1")), 3, ConnectionOptions(true, AccessLevel.Edit))
    val text = Json.encodeToString(info)
    // The URI must appear as a plain string field, not a nested object.
    assertEquals(true, "\"hostUri\":\"tcp://localhost:1\"" in text)
    assertEquals(info, Json.decodeFromString<ConnectionInfo>(text))
  }

  @Test
  fun `a document missing a required field is refused`() {
    assertThrows<MissingFieldException> {
      // Compared with the document main decodes, this one lacks joinUri.
      Json.decodeFromString<ConnectionInfo>("""{"name":"n","hostUri":"tcp://h:1","roles":[],"participants":[]}""")
    }
  }

  @Test
  fun `known access levels are all but Unknown`() {
    // The expected value is a List in declaration order, so the test pins the order as well as the
    // membership.
    assertEquals(AccessLevel.entries - AccessLevel.Unknown, AccessLevelCompanion.getKnownValues())
  }
}
