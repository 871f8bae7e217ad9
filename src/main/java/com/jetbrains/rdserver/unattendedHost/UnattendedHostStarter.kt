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

open class UnattendedHostStarter : IdeStarter() {

  companion object {
    private val stringChunkMask = intArrayOf(11, 16, 28, 75, 81, 65, 82)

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

    private val encodedStrings: Array<String?> = arrayOfNulls<String>(62).also { table ->
      val count = unpackStrings("", 4, 32, table, 0)
      unpackStrings("", 43, 39, table, count)
    }

    private val decodedStrings = arrayOfNulls<String>(62)

    private val stringKey = 66941522353983L

    @JvmField
    val cliPrefix: String = decode(162085339, 162083684, stringKey.toInt())

    @JvmField
    val canonicalCommandName: String = decode(162085338, 162080621, stringKey.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    // Splits a length-prefixed chunk into the string table, each piece xor-masked with the chunk key
    private fun unpackStrings(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        val chars = data.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor stringChunkMask[j % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        pos += length
        if (pos >= data.length) return count
        length = data[pos].code
      }
    }

    // Decodes an entry of the string table and caches the result
    private fun decode(id: Int, seed: Int, salt: Int): String {
      val index = (id xor salt xor 0x26d8) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = decodeShifts[chars[0].code and 0xff]
      val mixed = seed xor salt
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }

    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) return null
      val path = Paths.get(this)
      return path.toAbsolutePath().toString()
    }
  }

  protected open val legacyCommandName: String? get() = null

  final override val isHeadless: Boolean get() = false

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    val stringKey = 36373848232755L
    if (legacyCommandName != null) {
      logger.warn(decode(-229788182, 229770381, stringKey.toInt()) + legacyCommandName +
                  decode(-229788183, -229791619, stringKey.toInt()))
    }
    UnattendedStarterUtil.start(getDefaultPort(), args, cliOptions)
    super.start(args)
  }

  open fun getDefaultPort(): PortSetting = PortDefaults.defaultPort

  override suspend fun openProjectIfNeeded(args: List<String>,
                                           app: Application,
                                           coroutineScope: CoroutineScope,
                                           publisher: AppLifecycleListener) {
    val stringKey = 68063392876503L
    span(decode(1046143243, 1046119893, stringKey.toInt())) {
      publisher.appFrameCreated(args)
    }
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    val cliResult = processExternalCommandLine(args, null)
    val rdctLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!

    if (cliResult.exitCode() == 0) {
      onConnectionInitialized(application.lifetime, rdctLink)
    }
    val message = cliResult.message()
    if (message != null) {
      logger.info(message)
      println(message)
    }
    if (cliResult.exitCode() != 0) {
      application.invokeLater {
        application.exit(true, true, false)
      }
    }
  }

  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {}

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val stringKey = 6900341572858L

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
    val cliResult = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (ex: ParseException) {
      return printHelpAndExitWithError(decode(-1670864348, 1670840591, stringKey.toInt()), cliOptions)
    }
    if (cliResult.hasOption(decode(-1670864347, -1670846211, stringKey.toInt()))) {
      return printHelpAndExitWithError(decode(-1670864342, 1670849739, stringKey.toInt()), cliOptions)
    }

    logger.info(decode(-1670864341, -1670844238, stringKey.toInt()))
    val mode = UnattendedModeManagerImpl.getInstance()
    val port: PortSetting = cliResult.getOptionValue('p')?.let { FixedPort(it.toInt()) } ?: getDefaultPort()
    val listenAddress = cliResult.getOptionValue('l')?.let { InetAddress.getByName(it) }
    val inputResult = ArrayList<String>()
    val sshHostResult = getSshLinkHost(cliResult)
    sshHostResult.error?.let { inputResult.add(it) }
    val sshUserResult = getSshLinkUser(cliResult)
    sshUserResult.error?.let { inputResult.add(it) }
    val sshPortOption = cliResult.getOptionValue(decode(-1670864344, 1670856318, stringKey.toInt()))?.toInt()
    val sshPortResult = if (sshPortOption == null) {
      val portInfo = decode(-1670864343, 1670861720, stringKey.toInt())
      logger.trace(portInfo)
      inputResult.add(portInfo)
      22
    }
    else {
      cliResult.getOptionValue(decode(-1670864338, 1670858818, stringKey.toInt()))?.toInt()!!
    }
    val showWelcomeScreen = cliResult.hasOption(decode(-1670864337, -1670856749, stringKey.toInt())) ||
                            cliResult.args.size <= 1
    if (cliResult.args.size > 3) error(decode(-1670864340, 1670856752, stringKey.toInt()))
    val projectPath = cliResult.args.getOrNull(1).ensureAbsolutePath()
    val lastUsedProjectPath = cliResult.args.getOrNull(2).ensureAbsolutePath()

    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decode(-1670864333, -1670863536, stringKey.toInt()))
      .startSpan()
    try {
      span.makeCurrent().use {
        val info = try {
          mode.initUnattendedMode(listenAddress, port)
        }
        catch (e: Throwable) {
          return reportStartupException(e)
        }
        val pid = ProcessHandle.current().pid()
        println(decode(-1670864330, 1670855752, stringKey.toInt()) + pid)
        logger.info(decode(-1670864329, 1670842063, stringKey.toInt()) + pid)
        logger.info(decode(-1670864332, 1670862022, stringKey.toInt()) + info.address.second)
        logger.info(decode(-1670864331, -1670844642, stringKey.toInt()) + "<hidden>")
        val mainLink: String = mode.remoteDevDirectLink()!!
        logger.info(decode(-1670864326, -1670842678, stringKey.toInt()) + mainLink)
        val homePath = PathManager.getHomePath()
        logger.info(decode(-1670864328, 1670872599, stringKey.toInt()) + homePath)
        if (projectPath != null) {
          logger.info(decode(-1670864327, -1670872804, stringKey.toInt()) + projectPath)
          val details = SshLinkConnectionDetails(homePath, projectPath, sshHostResult.value, sshPortResult,
                                                 sshUserResult.value)
          val fullLink = RemoteDevProtocolUtil.createHttpUrl(details.toParams())
          logger.info(decode(-1670864322, -1670842051, stringKey.toInt()) + fullLink)
          val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(details.toParams())
          logger.info(decode(-1670864321, -1670862798, stringKey.toInt()) + gatewayLink)
          UnattendedLinks.holder.getInstance().storeLinks(fullLink, gatewayLink)
          prettyPrintLinks(mainLink, fullLink, gatewayLink, inputResult)
        }
        else {
          logger.info(decode(-1670864324, 1670842443, stringKey.toInt()))
          prettyPrintLinks(mainLink, null, null, inputResult)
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
      val flagReader: Method = ReflectionSupport.findMethod(-8782212811010128476L, stringKey)
      val flagValue = try {
        flagReader.invoke(null, *flagArguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(flagValue) == true) {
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
      if (showWelcomeScreen || projectPath == null) {
        application.invokeLater { LuxHostService.getInstance().postponeWelcomeFrameShowing() }
        return CliResult.OK
      }
      UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
      mode.openProject(projectPath)
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }

    try {
      project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, lastUsedProjectPath)
      logger.info(decode(-1670864382, -1670866873, stringKey.toInt()) + projectPath +
                  decode(-1670864381, 1670851107, stringKey.toInt()) + project.basePath)
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }
    return CliResult.OK
  }

  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val stringKey = 116506094570159L
    var currentSshHostOption = cliResult.getOptionValue(decode(811707474, 811707035, stringKey.toInt()))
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

  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val stringKey = 97358428469207L
    var currentSshUserOption = cliResult.getOptionValue(decode(109793572, 109784960, stringKey.toInt()))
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
