/*
 * Starts the IDE as a host that keeps running without a user and accepts remote connections. The
 * companion builds a table of encoded strings when the class loads and decodes entries on demand
 * for every log line, option name and message. start sets things up before the base starter runs,
 * then openProjectIfNeeded feeds the same arguments through processExternalCommandLine. That
 * method parses options, starts unattended mode on a port, logs and prints connection links, and
 * then opens the project or defers to the welcome screen. Startup failures become a CliResult with
 * exit code 3, and openProjectIfNeeded turns any non-zero result into an application exit.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionSupport
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.UnattendedLinks
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortDefaults
import com.jetbrains.rdserver.ports.PortSetting
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException

/**
 * Subclasses can change the default port, set a legacy command name to get a warning at start, and
 * react to a successful start through onConnectionInitialized.
 */
open class UnattendedHostStarter : IdeStarter() {

  /**
   * Companion properties are initialized in declaration order, so the mask, shift table, encoded
   * table, cache and key must stay above cliPrefix and canonicalCommandName, which call decode
   * while the class is loading. Moving them below would make decode find null arrays.
   */
  companion object {
    /**
     * Seven per-position masks that unpackStrings cycles through with j % 7, combined with each
     * chunk's key.
     */
    private val stringChunkMask = intArrayOf(11, 16, 28, 75, 81, 65, 82)

    /**
     * A 256-entry table indexed by the low byte of an entry's first encoded char; decode subtracts
     * the value found here from both of its starting keys.
     */
    private val decodeShifts = intArrayOf(
      118, 65, 140, 72, 0, 152, 53, 114, 39, 93, 163, 184, 175, 208, 172, 111,
      125, 110, 200, 253, 222, 193, 246, 145, 43, 46, 121, 185, 21, 57, 233, 203,
      97, 242, 223, 243, 58, 226, 160, 13, 32, 49, 219, 206, 210, 143, 47, 250,
      74, 169, 85, 154, 232, 173, 5, 201, 69, 186, 167, 81, 236, 196, 89, 41,
      120, 134, 213, 197, 14, 176, 241, 225, 183, 106, 235, 31, 181, 127, 107, 22,
      4, 99, 60, 216, 96, 132, 229, 17, 191, 33, 218, 131, 86, 122, 205, 228,
      162, 23, 94, 25, 90, 7, 180, 29, 79, 136, 254, 10, 238, 188, 77, 234,
      75, 64, 38, 150, 76, 59, 224, 137, 3, 73, 36, 237, 166, 115, 141, 194,
      158, 34, 83, 133, 26, 56, 100, 149, 177, 20, 178, 170, 108, 63, 12, 113,
      189, 87, 28, 144, 116, 164, 54, 44, 16, 40, 252, 244, 11, 245, 1, 123,
      138, 88, 139, 211, 37, 70, 9, 159, 82, 192, 109, 68, 156, 198, 146, 220,
      130, 157, 155, 153, 103, 204, 221, 27, 124, 199, 84, 147, 42, 249, 195, 102,
      168, 51, 67, 24, 187, 209, 119, 55, 230, 101, 91, 135, 248, 92, 255, 129,
      19, 126, 61, 48, 142, 190, 215, 95, 35, 30, 52, 50, 80, 8, 45, 104,
      217, 105, 66, 182, 174, 239, 62, 202, 15, 117, 71, 161, 128, 165, 6, 207,
      214, 98, 78, 171, 179, 240, 18, 148, 251, 151, 247, 231, 112, 2, 212, 227
    )

    /**
     * Filled by two unpackStrings calls. The second call starts at the count the first one
     * returned, so both chunks land in consecutive slots with no gap.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(62).also { table ->
      val count = unpackStrings("SHD\u0013\u0009\u00f3+a\u00e7{^\u001aO\u00f2-\u0082k\u00a3W\u00e6\u009f\u00c1l\u00fd\u00cf\u008d\u00a7\u00c6\u0080A\u008b\u00b9\u00c0\u0096\u00aa\u00b3\u00bc^x\u00f4\u000fD[5\u00c2\u00c6\u00aa\u00ba\u00f4\u00cd\u0015)3\u00e2\u00dag\u00d0\u0093\u00ff\u0086\u0001S\u000f\u0011\u00dbF.2&K\u00eb\u0094\u009f\u00b1X\u0087\u007fi\u0001S*}\u00f1\u0011r\u00f5\u00c7\u000bcT\u00ef\u0015N\u00a2\u00ab\u000a6\u00a5\u00e7\u00dd\u00b5M\u00fa\u00b5\u00e9zejs\u00ce]\u000f\u00e7\u0094X\u0098&\u0024{W7[j\u0004\u0080}@{\u000e\u0000\u0087t\u0024\u00b9\u0084*\u00da\u008785L\u00d2K\u001b@4\u00cf<6\u0014\u000e(y\u00d0\u00abl2\u00c7\u00b7\u00bb<M\u0015\u00cb\u00ae\u0002# \u005cf\u00a4\u00087\u00e6\u00ca\u0081\u00ba\u00db\u0007\u008a1Z\u00f4c\u00ea\u00ab\u001a%\u00b2\u00c6\u009c\u00e2\u0001#7\u00b4:FkW\u0084lN\u00b8\u009c\u008cyUe\u00f9\u00cf1\u00f0\u00b8E\u00f5\u00d6)\u0002\u0002\u00d2\u009bJ\u00ebr\u0081nI\u00ee\u00a5\u0008(\u00c7)\u00a5\u00c6_\u0088\u001a\u0013%\u00d7\u008f\u0085\u00a8R\u00a4\u00b8@\u00c0\u0007\u0009\u0001\u00c7\u00cc\u00e9\u00aa\u0009\u0004L+\u0011\u008d\u00ed\u00a8\u00f4\u00e7\u00ad\u0001\u00db\u001b\u00a7&N}\u0019K\u009e_\u00e2\u00ad\u00166\u00ba3\u0009n@\u009cg\u009cf!}W\u0022\u00d1\u0017r\u00ceF\u00cf\u00e6\u0004\u000c\u00e9Vt\u0004\u00b0\u00c3\u00c0BP=\u00bf8\u00dfO\u00c0\u00f8P\u00fe\u0022+X\u0002\u00d8\u0096C\u0085{~I\u008a\u00d3\u0001S\u0001S\u0013-\u00a8\u0080\u00f0\u00df{3\u00f6\u00cf\u00be\u000b\u00b5\u00c0,\u0093z\u00ac\u0010\u0095\u0001S\u0001S\u001c:\u0014\u00808\u00df\u009438\u00de\u00d2_,\u00ac\u00cfd\u00ba_l\u000c\u00de:\u00a0\u0083pI\u0098\u007f\u00a3\u001c\u00bfP0\u00b0\u00c9\u0085\u00f1\u001a\u0086\u0096T\u00a4\u00cd\u00deH\u0098\u00da(\u00bcV,\u00b1AR\u0011\u00dct+\u000fr\u00f0h\u009fD|H\u00c3\u00ad\u00d3\u0093\u0080\u0088J\u00cc\u0010\u00aa\u0016IC\u0019\u00a4\u00c2\u00f5\u00b3\u00cd\u00b9\u0087z\u00d3\u00bbr\u000b\u00adQ\u0086\u00abB\u00b6Y^z\u000b\u0004\u0001S\u000baPY\u0080=\u00a5\u00be\u00b9\u008c\u00ae\u00b9\u000e\u0096N\u00be\u00f2\u00c6\u00169\u00ea\u00d3A\u001d\u00fbof\u000b:K+\u008eI\u00cf8qV\u00ee\u0081\u000e\u000b\u009a\u00e3\u0016\u0007f\u005c\u00a6\u00cf\u00c0\u001b\u00c1\u00f6B:\u00fb&\u0081[\u0090v\u0018.9!eX\u00e5]\u009e\u000f\u0086\u00dbB\u000dY[t\u00e4\u0006\u00e9\u0016*\u00f8\u00d6\u000cY\u00ad\u00e6\u00cb\u0097\u0098\u00ee\u00dd`\u00f9\u00bc\u005c&\u009f&*Kv9\u00d4\u0013\u00a1\u0083j\u001c\u008cc\u001e\u00b8\u00e9\u00f4\u0087Qc\u00e2\u00c6\u00e4\u000d\u0016\u00d7J\u00b0\u00b8[\u00c7\u0099r\u00b7+\u00b8\u0091\u00bbO\u00052\u0017\u00d8\u00bd\u0013\u0092\u0015\u00c8\u00dfC0\u00dd\u009d\u0089u\u0019\u00e1yq~\u00b7\u00d2&\u0083\u0010\u0000\u00a7\u0014tXXPI)XuD\u00e7\u00de\u00de\u007f", 4, 32, table, 0)
      unpackStrings("TOC\u0014\u000e\u001e\u000dTOC\u0014\u000e\u001e\u000dTOC\u0014\u000e\u001e\u000dTOC\u0014\u000e\u001e\u000dTOC\u0014\u000e\u001e\u000dTOC\u0014\u000e\u001e\u000dT\u0001T\u0001T\u0008\u0006\u0001\u000b\u009a}_\u0002\u00fd\u0015nB\u0002\u00dbx\u00db\u00a2m\u00f0\u0080\u00c3e\u00e0\u005c+\u00b0R\u00dd2\u00b5'\u0015\u001d\u0083J\u009e0o\u0003t\u0010\u00b1\u00c2Cd\u009f\u00f3/e\u00222\u0080-&\u0022\u00e2\u00bf\u00f5*\u0082\u005c,_\u00ffAm_Z\u0098\u00c4\u00c9bm\u00043\u0006\u00f4_\u0090@\u001a\u00c6\u00e8WU]/\u0005\u0090hqZ)&\u00e7\u00d0\u009f\u00fcn\u00df< \u009bP.rh\u00ca\u00e4\u00a2\u00b5`;\u00bc\u00a6\u008a\u00d08~\u00a7b\u00e2\u00e8v\u00d2\u0011\u0099y|\u00f3\u00f2\u00d5n\u00d4\u0006\u00f4\u0009\u00f4\u00bdy\u007f\u0008g}'\u0015\u00e5\u00b2\u00b9\u00d9\u0015<EH;,\u00db\u0080\u00f4`u\u00d1\u00db\u00a2\u008bcJ[\u0082\u0013^\u0003\u0015\u0009\u0086\u00c8>`{\u0009\u00f6Q\u00e1\u00eaIa\u00deS\u0007q'\u00b0 }%+\u00f9\u009e\u0096\u000e\u00ee\u00d8\u00a1\u00cfNS[\u001d\u009c\u00dcO\u008f2\u009d\u0004Q2\u000e{\u00c4)\u00cd\u00f1\u00b7\u00e8\u00ab\u00e4!\u00b9\u00b7-\u0086(\u00db\u00b3o\u0015\u000b?!\u0016\u00ff\u00de\u00ab\u0086\u0001.j\u000d\u008e\u0082\u0099\u00e95^\u00b0\u0022\u0022:A\u00b3+\u009c\u009e\u00d7\u00ea\u00f1I\u009bs\u00ec\u00c5\u0009\u0006)\u00eeS\u00e9\u0014!\u00150\u00ee\u00e0\u00df4Y\u00b70f\u00fd\u00ac\u00c3\u0000\u0086\u0081gH\u0005\u00bd\u00cf\u0089,\u00c8d\u00adM\u00c5\u00b4\u00d2\u00e3\u0093`\u007fU\u00c1\u0087z\u0095\u00ad\u0092\u00b6\u00c6\u00d0/\u0016q\u00ea\u00ef\u00e64\u00b6\u00eds-\u0096\u00d2%%x\u00a0\u00d5y\u00d9\u00ad\u0092\u00a6\u001e\u00c3lX\u00d0#nK\u00806\u0022\u00a5\u00d5\u0014\u0017\u0094F\u00a5\u0012\u00d9!\u00b9\u008d\u0024\u00f4\u0016\u00ca\u00ea\u00c3\u009cd\u0022l\u00edv\u0014\u0013\u00be{\u00be\u00a6\u0015\u00d6\u008a-d\u0009\u008a\u00dag\u0000\u00bdln\u008b\u00e7V+\u00ad7\u00d54\u0012\u00fatn\u000f\u00ff\u00ed\u00f9gv\u009eS\u001c\u0081k!#\u00e7\u00ea\u00df'*8\u00be\u00c8\u0089\u00e8\u00c0GVo\u00dfh\u00bdp\u00db~E\u000e\u00af\u00dcs\u00f2\u00a7\u009c\u00f6\u00bb|F\u0094Jzx\u000d\u00aa\u00b8\u00a3\u0080\u008f\u00df\u001e\u00ed\u00f5Fq\u0096\u00cf#\u00b4~\u00af\u0007F\u00d2#\u00c6u_mp\u00bd\u00ae\u0001\u00f7\u00cd:\u000a\u00ba\u00f4\u00f2B\u0002r\u00efVVk\u00c3\u00f1\u000d\u00a5_\u00f7W&k\u00f4\u0005\u009e\u0011\u00184\u000a\u00eb\u00e0\u00ab*\u00a6A\u0089\u0000E/\u00e5\u00ba\u008e4@&\u00a5\u00d2\u000a>\u00d5\u009e7\u00ec,\u00b9\u00ebg\u0012L\u0098\u0085L\u00ce\u00be\u00e7\u00b2\u000cl\u00f3c\u0090\u00f0\u00b4HZJ\u00e4\u008f\u0012_\u005cF\u009dY\u00e9\u001c\u00a2h\u00d0\u001e\u00f2^\u001d\u0010\u00de|\u00a5\u000b\u00a9N\u00b9\u00b5\u001b\u00c9\u0093\u000e\u0000\u00e6\u00ab\u0001T\u000a:u\u0091\u00bc\u008b}\u00bf\u00eax\u0015\u000eX\u00ae\u00e7\u00a9;8f0l'\u0093X_<", 43, 39, table, count)
    }

    /**
     * Caches decoded results by table index, so each entry is decoded at most once and later calls
     * return the same interned String.
     */
    private val decodedStrings = arrayOfNulls<String>(62)

    /**
     * Only its low 32 bits are used, through toInt(), as the salt for decode. The methods below
     * shadow it with their own local keys.
     */
    private val stringKey = 66941522353983L

    @JvmField
    val cliPrefix: String = decode(162085339, 162083684, stringKey.toInt())

    @JvmField
    val canonicalCommandName: String = decode(162085338, 162080621, stringKey.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Built once and shared by start, which hands it to UnattendedStarterUtil, and by
     * processExternalCommandLine, which parses with it and prints help from it.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    // Splits a length-prefixed chunk into the string table, each piece xor-masked with the chunk key
    private fun unpackStrings(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // The table slot to write next. It is returned so the next chunk can continue where this one
      // stopped.
      var count = start
      var length = firstLength
      // Starts at -1 because the loop increments before reading. The first piece therefore begins
      // at 0, and each later piece begins one char after its length char.
      var pos = -1
      while (true) {
        pos++
        val chars = data.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with the chunk key and the mask at its position modulo 7. For
          // example, chars 0 and 7 of a piece use the same mask value.
          chars[j] = (chars[j].code xor (key xor stringChunkMask[j % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        // After the piece, pos points at the next length char. For firstLength 4, the piece covers
        // 0..3, the length is read at 4, and the next piece starts at 5.
        pos += length
        // The chunk ends when the piece reaches or passes the end of data. No trailing length char
        // is expected.
        if (pos >= data.length) return count
        length = data[pos].code
      }
    }

    // Decodes an entry of the string table and caches the result
    private fun decode(id: Int, seed: Int, salt: Int): String {
      // Maps the call-site id to a slot. XOR with the salt and the constant, keeping 16 bits, must
      // land inside the 62-entry table, or the array access throws.
      val index = (id xor salt xor 0x26d8) and 0xffff
      decodedStrings[index]?.let { return it }
      // The !! throws if the slot was never filled by unpackStrings.
      val chars = encodedStrings[index]!!.toCharArray()
      // The shift is chosen from the first encoded char before any char is changed.
      val shift = decodeShifts[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Even positions start from the low byte of seed XOR salt, and odd positions from the next
      // byte. Each is reduced by the shift and wrapped into 0..255: a byte of 5 with a shift of 9
      // gives -4, then 252.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and XORed with the char just decoded. Each
          // char therefore depends on every earlier char of the same parity, so the string must be
          // decoded in order from index 0.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and cached so repeated lookups of the same id reuse one instance.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }

    /**
     * Null passes through unchanged, so missing positional arguments stay null. Relative paths
     * resolve against the process working directory.
     */
    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) return null
      val path = Paths.get(this)
      return path.toAbsolutePath().toString()
    }
  }

  /**
   * Null by default. A subclass that returns a name gets a warning logged at the start of start.
   */
  protected open val legacyCommandName: String? get() = null

  /**
   * Final, so no subclass can run this starter in headless mode.
   */
  final override val isHeadless: Boolean get() = false

  /**
   * UnattendedStarterUtil.premain must run before the base class premain.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    val stringKey = 36373848232755L
    // Only subclasses registered under an older command name reach this warning. The name is
    // placed between two decoded fragments.
    if (legacyCommandName != null) {
      logger.warn(decode(-229788182, 229770381, stringKey.toInt()) + legacyCommandName +
                  decode(-229788183, -229791619, stringKey.toInt()))
    }
    // Receives the overridable default port and the shared options before the base starter
    // continues.
    UnattendedStarterUtil.start(getDefaultPort(), args, cliOptions)
    super.start(args)
  }

  /**
   * Used both at startup and as the fallback when no 'p' option is given on the command line.
   */
  open fun getDefaultPort(): PortSetting = PortDefaults.defaultPort

  override suspend fun openProjectIfNeeded(args: List<String>,
                                           app: Application,
                                           coroutineScope: CoroutineScope,
                                           publisher: AppLifecycleListener) {
    val stringKey = 68063392876503L
    // The frame-created notification runs inside a named telemetry span and completes before the
    // command line is processed.
    span(decode(1046143243, 1046119893, stringKey.toInt())) {
      publisher.appFrameCreated(args)
    }
    // Launched without being awaited, so usage statistics do not delay startup.
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    // The startup arguments go through the same path as an external command line; the null means
    // no working directory is passed.
    val cliResult = processExternalCommandLine(args, null)
    // Read after processing, because unattended mode is only initialized inside
    // processExternalCommandLine.
    val rdctLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!

    // The hook runs only on success and receives the application lifetime, so anything it
    // registers lives as long as the application.
    if (cliResult.exitCode() == 0) {
      onConnectionInitialized(application.lifetime, rdctLink)
    }
    val message = cliResult.message()
    if (message != null) {
      logger.info(message)
      println(message)
    }
    // Any failure, such as code 3 from a startup exception or a help error, schedules an exit on
    // the application thread instead of leaving a host without a connection.
    if (cliResult.exitCode() != 0) {
      application.invokeLater {
        application.exit(true, true, false)
      }
    }
  }

  /**
   * No-op by default. The second argument is the direct link from UnattendedModeManagerImpl.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {}

  /**
   * Returning true makes the base starter send external command lines to
   * processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val stringKey = 6900341572858L

    // Sends the message and stack trace to stderr between two decoded marker lines, logs the
    // exception by its kind, and returns exit code 3 with the same text.
    fun reportStartupException(e: Throwable): CliResult {
      val reportKey = 121258793224771L
      val message = e.message
      val stackTrace = e.stackTraceToString()
      val text = decode(-1018434385, -1018431176, reportKey.toInt()) + message +
                 decode(-1018434386, -1018437522, reportKey.toInt()) + stackTrace
      System.err.println(decode(-1018434387, -1018458078, reportKey.toInt()))
      System.err.println(text)
      System.err.println(decode(-1018434388, -1018441379, reportKey.toInt()))
      logStartupException(e)
      return CliResult(3, text)
    }

    val parser = DefaultParser()
    val commandLine = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (ex: ParseException) {
      // An unparsable command line returns the help text with an error result instead of throwing.
      return printHelpAndExitWithError(decode(-1670864348, 1670840591, stringKey.toInt()), cliOptions)
    }
    // When the option named by this decoded string is present, the help text is returned with an
    // error result and nothing is started.
    if (commandLine.hasOption(decode(-1670864347, -1670846211, stringKey.toInt()))) {
      return printHelpAndExitWithError(decode(-1670864342, 1670849739, stringKey.toInt()), cliOptions)
    }

    logger.info(decode(-1670864341, -1670844238, stringKey.toInt()))
    val mode = UnattendedModeManagerImpl.getInstance()
    // A numeric 'p' value gives a FixedPort, for example "-p 5990" gives FixedPort(5990). A
    // non-numeric value returns the help error, and a missing option falls back to
    // getDefaultPort().
    val port: PortSetting = commandLine.getOptionValue('p')?.let {
      FixedPort(it.toIntOrNull() ?: return printHelpAndExitWithError(decode(-1670864348, 1670840591, stringKey.toInt()), cliOptions))
    } ?: getDefaultPort()
    val listenAddress = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }
    // Notices collect informational text, such as where the SSH host, user and port came from, and
    // are printed together with the links.
    val notices = ArrayList<String>()
    val sshHostResult = getSshLinkHost(commandLine)
    sshHostResult.error?.let { notices.add(it) }
    val sshUserResult = getSshLinkUser(commandLine)
    sshUserResult.error?.let { notices.add(it) }
    val sshPortOption = commandLine.getOptionValue(decode(-1670864344, 1670856318, stringKey.toInt()))?.let {
      it.toIntOrNull() ?: return printHelpAndExitWithError(decode(-1670864348, 1670840591, stringKey.toInt()), cliOptions)
    }
    // When no SSH port option is given, port 22 is used and a notice is recorded. A non-numeric
    // value has already returned the help error above.
    val sshPortResult = if (sshPortOption == null) {
      val portInfo = decode(-1670864343, 1670861720, stringKey.toInt())
      logger.trace(portInfo)
      notices.add(portInfo)
      22
    }
    else {
      commandLine.getOptionValue(decode(-1670864338, 1670858818, stringKey.toInt()))?.toInt()!!
    }
    // The welcome screen is chosen when its option is set or when there is no positional argument
    // after the first. For example, args of size 1 give no project path.
    val showWelcomeScreen = commandLine.hasOption(decode(-1670864337, -1670856749, stringKey.toInt())) ||
                            commandLine.args.size <= 1
    // At most three positional arguments are accepted: index 1 is the project path and index 2 is
    // the last-used project path.
    if (commandLine.args.size > 3) error(decode(-1670864340, 1670856752, stringKey.toInt()))
    val projectPath = commandLine.args.getOrNull(1).ensureAbsolutePath()
    val lastUsedProjectPath = commandLine.args.getOrNull(2).ensureAbsolutePath()

    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decode(-1670864333, -1670863536, stringKey.toInt()))
      .startSpan()
    // CancellationException is rethrown without marking the span as failed, while any other
    // throwable sets ERROR first. The finally block ends the span on every path, including the
    // early return from a failed init.
    try {
      span.makeCurrent().use {
        val info = try {
          // Binds the listener on the chosen address and port. Any failure returns exit code 3
          // through reportStartupException.
          mode.initUnattendedMode(listenAddress, port)
        }
        catch (e: Throwable) {
          return reportStartupException(e)
        }
        // The process id goes to stdout as well as the log, so whatever launched the process can
        // read it from the console.
        val pid = ProcessHandle.current().pid()
        println(decode(-1670864330, 1670855752, stringKey.toInt()) + pid)
        logger.info(decode(-1670864329, 1670842063, stringKey.toInt()) + pid)
        logger.info(decode(-1670864332, 1670862022, stringKey.toInt()) + info.address.second)
        logger.info(decode(-1670864331, -1670844642, stringKey.toInt()) + "<hidden>")
        val mainLink: String = mode.remoteDevDirectLink()!!
        logger.info(decode(-1670864326, -1670842678, stringKey.toInt()) + mainLink)
        val homePath = PathManager.getHomePath()
        logger.info(decode(-1670864328, 1670872599, stringKey.toInt()) + homePath)
        // Full HTTP and gateway links can only be built with a project path. They combine the home
        // path, project path and SSH host, port and user, and are stored in UnattendedLinks before
        // printing.
        if (projectPath != null) {
          logger.info(decode(-1670864327, -1670872804, stringKey.toInt()) + projectPath)
          val details = SshLinkConnectionDetails(homePath, projectPath, sshHostResult.value, sshPortResult,
                                                 sshUserResult.value)
          val fullLink = RemoteDevProtocolUtil.createHttpUrl(details.toParams())
          logger.info(decode(-1670864322, -1670842051, stringKey.toInt()) + fullLink)
          val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(details.toParams())
          logger.info(decode(-1670864321, -1670862798, stringKey.toInt()) + gatewayLink)
          UnattendedLinks.holder.getInstance().storeLinks(fullLink, gatewayLink)
          prettyPrintLinks(mainLink, fullLink, gatewayLink, notices)
        }
        else {
          // Without a project, only the direct link and the notices are printed.
          logger.info(decode(-1670864324, 1670842443, stringKey.toInt()))
          prettyPrintLinks(mainLink, null, null, notices)
        }
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }

    val project = try {
      // The flag value comes from a reflectively resolved static method
      val flagArguments = ReflectionSupport.packArguments(decode(-1670864323, -1670855796, stringKey.toInt()))
      // The method is looked up by a numeric id and invoked as a static method with a null
      // receiver.
      val flagReader: Method = ReflectionSupport.findMethod(-8782212811010128476L, stringKey)
      val flagValue = try {
        flagReader.invoke(null, *flagArguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwraps the reflective wrapper so that reportStartupException reports the real cause.
        throw e.targetException
      }
      // Only a value that toBooleanWithNumerics turns into true shows the dialog. Null, false or
      // unrecognized values skip it.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(flagValue) == true) {
        // invokeAndWait blocks this coroutine until the dialog is closed, so the project does not
        // open before that.
        application.invokeAndWait {
          val dialogKey = 102772439233409L
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = decode(-1833200288, -1833178157, dialogKey.toInt()),
            title = decode(-1833200285, -1833173628, dialogKey.toInt()),
            options = arrayOf(decode(-1833200287, -1833184417, dialogKey.toInt())),
            icon = null,
            doNotAskOption = null,
          )
        }
      }
      // Showing the welcome screen, or having no project path, postpones the welcome frame and
      // succeeds without opening anything.
      if (showWelcomeScreen || projectPath == null) {
        application.invokeLater { LuxHostService.getInstance().postponeWelcomeFrameShowing() }
        return CliResult.OK
      }
      // Status renewal starts just before the project opens. An exception from either step becomes
      // exit code 3.
      UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
      mode.openProject(projectPath)
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }

    try {
      // The last-used path, which may be null, is attached to the opened project under the
      // manager's key.
      project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, lastUsedProjectPath)
      logger.info(decode(-1670864382, -1670866873, stringKey.toInt()) + projectPath +
                  decode(-1670864381, 1670851107, stringKey.toInt()) + project.basePath)
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }
    return CliResult.OK
  }

  /**
   * An explicit command-line value wins and carries no notice. Otherwise the value comes from
   * sshHostAddress, and its info text comes back as the second value so the caller can show it as
   * a notice.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val stringKey = 116506094570159L
    var currentSshHostOption = commandLine.getOptionValue(decode(811707474, 811707035, stringKey.toInt()))
    if (currentSshHostOption != null) return OptionWithError(currentSshHostOption)
    var currentSshHostInfo: String? = null
    try {
      currentSshHostOption = sshHostAddress
      currentSshHostInfo = decode(811707473, -811699895, stringKey.toInt()) + currentSshHostOption +
                           decode(811707472, -811725803, stringKey.toInt())
      logger.trace(currentSshHostInfo)
    }
    catch (e: IllegalStateException) {
      logger.warn(decode(811707487, 811723350, stringKey.toInt()) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decode(811707486, 811722822, stringKey.toInt()), e)
    }
    return OptionWithError(
      currentSshHostOption ?: decode(811707485, 811725736, stringKey.toInt()),
      currentSshHostInfo
    )
  }

  /**
   * Same flow as getSshLinkHost, using the command-line option first and then userName with a
   * decoded default.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val stringKey = 97358428469207L
    var currentSshUserOption = commandLine.getOptionValue(decode(109793572, 109784960, stringKey.toInt()))
    if (currentSshUserOption != null) return OptionWithError(currentSshUserOption)
    var currentSshUserInfo: String? = null
    try {
      currentSshUserOption = userName
      currentSshUserInfo = decode(109793571, -109778665, stringKey.toInt()) + currentSshUserOption +
                           decode(109793570, -109785808, stringKey.toInt())
      logger.trace(currentSshUserInfo)
    }
    catch (e: IllegalStateException) {
      logger.warn(decode(109793569, 109794913, stringKey.toInt()) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decode(109793568, 109775000, stringKey.toInt()), e)
    }
    return OptionWithError(
      currentSshUserOption ?: decode(109793599, 109785862, stringKey.toInt()),
      currentSshUserInfo
    )
  }

  /**
   * ProcessCanceledException is checked first, then ControlFlowException. Those two are logged
   * without the throwable, so only other exceptions get a stack trace in the log.
   */
  private fun logStartupException(t: Throwable) {
    val stringKey = 132883115689068L
    if (t is ProcessCanceledException) {
      logger.error(decode(1122525829, -1122531832, stringKey.toInt()))
    }
    else if (t is ControlFlowException) {
      logger.error(decode(1122525830, 1122526527, stringKey.toInt()))
    }
    else {
      logger.error(decode(1122525831, 1122517221, stringKey.toInt()), t)
    }
  }
}
