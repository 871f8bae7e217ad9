/*
 * Backs one row of a port-forwarding table: an abstract holder of reactive properties for a
 * forwarded port that builds the row's controls, validates typed port numbers and keeps the row in
 * step with the port's socket state. A status change from updateStateDependentData reaches the
 * listener set up in createLocalPortWithUrl, which calls reset and then updatePortStatus to swap
 * the local-port cell between an editable text box, a URL link and an error label. Exposed and
 * read-only ports override that cell through their own listeners. Subclasses supply the target and
 * counterpart port controls and react to resets through onReset. Message keys and log texts are
 * held in packed tables in the companion and decoded into a cache on first use.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import org.jetbrains.annotations.Nls
import javax.swing.Icon

/**
 * Each SequentialLifetimes below is nested in lifetime, so ending it ends every subscription the
 * row made; forwardedPort may start as null and be set later.
 */
abstract class ForwardedPortUiData(
    val lifetime: Lifetime,
    forwardedPort: ForwardedPort? = null
) {
    companion object {
        // The strings of this class are stored encrypted: packed, length-prefixed chunks XOR-ed per segment,
        // then decoded on first use with a rolling key.
        private val stringChunkKeys = intArrayOf(14, 47, 81, 47, 9, 13, 31)
        /**
         * 256 entries, one per byte value; decodeEntry uses the low byte of an entry's first
         * character as the index here.
         */
        private val stringShiftTable = intArrayOf(
            165, 88, 201, 15, 190, 233, 82, 100, 69, 87,
            48, 44, 107, 135, 173, 92, 71, 243, 39, 239,
            34, 112, 93, 125, 144, 108, 215, 11, 63, 247,
            7, 79, 91, 97, 24, 102, 22, 55, 249, 134,
            68, 191, 29, 252, 236, 176, 114, 66, 101, 204,
            127, 240, 200, 211, 8, 47, 186, 65, 180, 146,
            238, 147, 123, 218, 213, 138, 177, 126, 59, 2,
            89, 226, 225, 157, 90, 222, 129, 164, 140, 206,
            241, 38, 183, 133, 245, 155, 45, 208, 96, 37,
            77, 231, 75, 3, 192, 153, 33, 19, 106, 244,
            198, 23, 174, 119, 175, 49, 115, 154, 54, 64,
            171, 14, 103, 163, 104, 111, 51, 21, 199, 62,
            98, 182, 152, 105, 203, 255, 80, 83, 53, 160,
            25, 28, 156, 232, 41, 210, 16, 167, 207, 116,
            74, 168, 185, 6, 1, 130, 20, 229, 67, 84,
            242, 136, 40, 209, 60, 120, 220, 254, 251, 58,
            234, 162, 32, 195, 178, 73, 27, 212, 78, 9,
            17, 250, 227, 149, 184, 124, 161, 216, 137, 166,
            246, 76, 121, 36, 113, 145, 193, 122, 170, 194,
            85, 172, 95, 128, 12, 150, 158, 30, 52, 237,
            18, 46, 142, 187, 94, 214, 159, 188, 50, 248,
            224, 179, 109, 131, 35, 189, 141, 235, 197, 223,
            117, 26, 61, 31, 181, 13, 151, 143, 42, 4,
            5, 202, 148, 230, 57, 43, 205, 118, 219, 196,
            221, 139, 0, 217, 132, 70, 253, 56, 72, 10,
            169, 99, 86, 81, 110, 228
        )
        /**
         * The second segment continues from the slot the first segment returns, so the two calls
         * must keep this order and together fit in the 40 slots.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls<String>(40).also { table ->
            val nextSlot = unpackSegment("fG9Gaewf\u0001f\u0001f\u0001f\u0001f\u0001f\u0001f\u0001f\u0001f\u0001f\u0001f\u000c\u000ao\u001a\u0014\u00a4\u0091k\u00c4\u00bf\u00ec)v", 8, 16, stringChunkKeys, table, 0)
            unpackSegment("\u00a0\u00c1\u00143Y\u00e9K\u00ba\u00caR\u00f6\u00d0\u000e\u0085]\u000d\u0004Cm]B\u0087@\u0012D?\u00c9\u0009\u00aa\u00ccyu\u00bb\u0001\u00af\u0092\u0092\u000c\u00e0\u001d\u001f.&*\u0001\u00c2\u0083]\u00df1\u0011>\u0099%\u0010\u0024\u00d8\u008bq{_%\u00c8\u000a\u00ca\u009b\u0000\u00a7\u0001u\u0001u\u0001u)P\u00c8\u00b4\u0096\u00bc1gg\u00db\u009b\u00de\u00c5By\u0000X\u0006\u00ffk]e\u00e1 BV\u008cM:w|\u0099\u00f1\u00df.c*]x\u00bb\u00ea\u00a0!>\u00ee8\u0082UGs\u00fc41\u00c4OF2'd\u00ec\u00a1\u00d1Iup\u009f\u000b\u00af\u00b4\u00f3gj\u00c9\u00ec\u00ba\u001b\u0001u\u0001u\u0001u\u0001u\u0001u\u0011iI\u00cf\u000ay\u009b \u0019\u000eR\u008bi\u00df\u00fe!\u0086\u00f0\u0001u\u0001u\u0001u\u0001u\u0001u\u0024\u00f9\u00d5\u00815\u001aE\u00b3\u00e9AJ\u008d\u00ff(>M\u00b0\u00af\u00e2^\u00fe\u00c3\u0095\u00f4\u00cc\u00d5\u005c\u0003\u0014x\u0009y\u00e2\u00f7S\u00afP4xv\u00b1A\u001c\u00cbs8Yp\u008e\u00b8H\u00d6A\u00ad.An\u008a\u00c5\u001b4\u001d\u00c8g\u0010R\u00ad\u0086\u00d7\u00fd\u00b6\u00c2\u0099\u000f\u001b-N\u00b8\u00ef~\u00f7P\u0089{\u0084\u00b9&\u00d22%5\u0097\u0007Lo\u00a3\u000e\u0084\u0080\u00a7gQZ\u00b3\u008a>&\u00c10\u0093\u00a4z\u00de\u00c3\u00a5(z\u00df\u00b4\u0083\u00deW\u00cb.\u00fen\u0001\u00f9T\u00a9N\u00e39\u0084NS\u00e4\u00f2\u00e2^{M\u00c5\u008c", 12, 3, stringChunkKeys, table, nextSlot)
        }
        /**
         * Filled lazily by decodeEntry, one slot per decoded entry, and read back on later calls.
         */
        private val decryptedStrings: Array<String?> = arrayOfNulls(40)

        /**
         * A parallel key set used only by decryptCompanionString for the three tooltip messages
         * below.
         */
        private val companionChunkKeys = intArrayOf(56, 90, 56, 100, 38, 75, 88)
        private val companionShiftTable = intArrayOf(
            22, 46, 226, 163, 182, 125, 151, 92, 213, 98,
            220, 116, 3, 96, 131, 217, 45, 78, 239, 178,
            115, 195, 52, 192, 55, 155, 243, 216, 147, 187,
            61, 1, 67, 23, 95, 119, 39, 186, 255, 54,
            138, 25, 44, 68, 62, 249, 225, 248, 219, 164,
            137, 170, 144, 156, 161, 176, 203, 38, 152, 35,
            84, 127, 42, 204, 89, 90, 214, 142, 215, 97,
            100, 158, 43, 20, 189, 109, 205, 77, 240, 93,
            118, 153, 244, 50, 36, 212, 5, 26, 250, 218,
            245, 29, 64, 12, 85, 254, 234, 180, 184, 58,
            247, 112, 232, 80, 149, 47, 57, 206, 150, 162,
            194, 174, 105, 183, 233, 21, 197, 200, 7, 140,
            14, 167, 104, 106, 193, 4, 134, 181, 15, 114,
            122, 107, 120, 88, 199, 251, 210, 53, 79, 166,
            130, 190, 160, 28, 222, 70, 9, 91, 165, 185,
            252, 211, 136, 13, 18, 175, 126, 65, 82, 168,
            2, 196, 133, 145, 123, 59, 146, 230, 173, 60,
            237, 33, 253, 209, 157, 198, 0, 231, 241, 75,
            113, 37, 235, 10, 148, 238, 135, 121, 171, 87,
            49, 102, 132, 73, 177, 8, 179, 208, 236, 34,
            188, 224, 63, 221, 124, 191, 41, 129, 242, 81,
            31, 227, 110, 48, 51, 86, 66, 202, 11, 143,
            141, 117, 69, 207, 24, 172, 201, 71, 108, 223,
            56, 27, 111, 154, 94, 16, 40, 6, 128, 228,
            72, 169, 229, 74, 76, 19, 101, 246, 32, 83,
            17, 139, 99, 103, 159, 30
        )
        /**
         * Holds three slots; the single segment must split into no more than three chunks.
         */
        private val companionEncryptedStrings: Array<String?> = arrayOfNulls<String>(3).also { table ->
            unpackSegment("\u00aa\u00e5\u00f3a\u00e1W\u00d9\u00e2&33egx\u00edR\u00a3\u00ecj\u00a7P\u00f7\u00ac\u0098\u0086b\u00a2\u00f2\u0000N\u00bb\u009e\u0000N)\u00f1f]\u00d0\u0012\u008d\u0006\u00c2W/\u009b\u00d3A\u0003>[>-\u00b6#p\u0017\u0003\u0083=\u00cez\u007f\u0092p)\u00eb-`\u00ca\u00fbZ~\u009f\u00ce\u00ae\u00c7s\u00e6T\u00c1\u0089\u009eW\u00c0\u009bj\u00cd\u0019\u00a9\u0098bd\u00d1\u00a5\u0002\u00f7#\u00e2\u00dd\u00cb\u00ff\u000ah6r\u00eb\u00a8h{\u00a1\u00ddC\u00a9\u00e7\u00f9\u00ecT\u0080\u00f9o=e\u00e2\u000a\u0081\u00deK>a\u00daC\u00ack\u0094\u00b9\u0093jl\u00eb\u0093Go\u00ebK\u001bz\u0012=\u00fc\u00f3\u008f\u00c5\u00a6\u00cfI\u00d0\u0011YA7\u0091qv]Y\u00c8^\u00b1u\u001d\u00ac\u00a3\u0090U(\u009b\u00c9cRq9Q", 59, 22, companionChunkKeys, table, 0)
        }
        private val companionDecryptedStrings: Array<String?> = arrayOfNulls(3)

        /**
         * Used only for the debug traces in getValidPortNumberOrNull.
         */
        private val logger: Logger = Logger.getInstance(Companion::class.java)

        /**
         * Inclusive at both ends of the configured range, so its first and last values are both
         * accepted.
         */
        private fun isPortNumberValid(port: Int): Boolean {
            val validPortsRange = PortForwardingConfiguration.validPortsRange
            return port <= validPortsRange.last && port >= validPortsRange.start
        }

        private val errorIcon: Icon = AllIcons.General.BalloonError
        private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

        /**
         * Each of these three getters decodes a message key and resolves it through the bundle,
         * decoding only on the first call.
         */
        private fun getErrorTooltipMessage() =
            SplitBackendBundle.message(decryptCompanionString(-1256043810 - 36192, 1256043810 + 25247, 54010469832607L.toInt()))
        private fun getForwardedStateTooltipMessage() =
            SplitBackendBundle.message(decryptCompanionString(9174900 + 27855, -9174900 - 5971, 70055202358947L.toInt()))
        private fun getReadOnlyTooltipText() =
            SplitBackendBundle.message(decryptCompanionString(1311879630 - 28361, -1311879630 + 18238, 112097334569446L.toInt()))

        // Splits a packed segment into length-prefixed chunks, XOR-decodes each chunk and stores it from startSlot on
        private fun unpackSegment(
            packed: String,
            firstLength: Int,
            segmentKey: Int,
            chunkKeys: IntArray,
            target: Array<String?>,
            startSlot: Int
        ): Int {
            // slot advances by one per chunk and is returned so a following segment can carry on
            // from it.
            var slot = startSlot
            // The first chunk's length comes from the caller; each later length is read from the
            // single character just before its chunk.
            var length = firstLength
            var position = 0
            while (true) {
                // With firstLength 8, characters 0..7 form the first entry, character 8 holds the
                // next length L, and the next entry spans characters 9 to 8 + L.
                val chars = packed.substring(position, position + length).toCharArray()
                for (index in chars.indices) {
                    // index restarts at 0 for every chunk, so each chunk is XOR-ed with segmentKey
                    // combined with the seven chunkKeys cycled from the start.
                    chars[index] = (chars[index].code xor (segmentKey xor chunkKeys[index % 7])).toChar()
                }
                target[slot++] = String(chars).intern()
                position += length
                // The loop ends only when the position reaches the end of the packed text; a
                // length past the end throws from substring.
                if (position >= packed.length) return slot
                length = packed[position].code
                position++
            }
        }

        /**
         * The slot is the XOR of index, salt and a fixed mask, cut to 16 bits; the decode key is
         * keySeed XOR salt.
         */
        private fun decryptString(index: Int, keySeed: Int, salt: Int): String =
            decodeEntry((index xor salt xor 0xfffffbcb.toInt()) and 0xffff, keySeed xor salt,
                        stringShiftTable, encryptedStrings, decryptedStrings)

        /**
         * Same derivation as decryptString, but with a different mask and the companion tables.
         */
        private fun decryptCompanionString(index: Int, keySeed: Int, salt: Int): String =
            decodeEntry((index xor salt xor 0xffffeae1.toInt()) and 0xffff, keySeed xor salt,
                        companionShiftTable, companionEncryptedStrings, companionDecryptedStrings)

        private fun decodeEntry(
            slot: Int,
            key: Int,
            shiftTable: IntArray,
            encrypted: Array<String?>,
            cache: Array<String?>
        ): String {
            // Cache hit: each slot is decoded once per table and then served from the cache.
            cache[slot]?.let { return it }
            // Throws if the derived slot was never filled by unpackSegment.
            val chars = encrypted[slot]!!.toCharArray()
            val shift = shiftTable[chars[0].code and 0xff]
            // Two running keys come from the low byte and the second byte of key, each lowered by
            // shift and wrapped into 0..255; with a low byte of 10 and shift 20, evenKey becomes
            // 246.
            var evenKey = (key and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((key and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            // Even positions use evenKey and odd positions oddKey, so the two halves of the string
            // form independent chains.
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    // After each character the key is rotated right by 3 within a byte and XOR-ed
                    // with the decoded character, so every character depends on all earlier ones
                    // of the same parity.
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
                }
                else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            // Interned and cached, so later calls for the same slot return the same instance.
            return String(chars).intern().also { cache[slot] = it }
        }
    }

    /**
     * Holds null until a port is attached; each replacement of a previous port triggers reset
     * through the init listener.
     */
    val forwardedPortProperty = Property(forwardedPort)
    val statusProperty = PortForwardingStatusProperty()
    /**
     * Backs the remote-port text box; an empty string means no port is shown.
     */
    internal val remotePortValueProperty = Property("")
    @Nls
    internal val localPortValueProperty = Property("")
    val nameProperty: IProperty<String> = Property("")
    val isReadOnlyProperty: IProperty<Boolean> = Property(false)
    val descriptionProperty: IProperty<String> = Property("")
    /**
     * Flowed into the status icon's tooltip by asLineInTable.
     */
    val tooltipProperty = Property<String?>("")
    /**
     * Written by the validation results of both port text boxes; whichever text box validated last
     * decides the value.
     */
    private val myHasError = OptProperty(false)
    val hasError: IOptPropertyView<Boolean> get() = myHasError
    /**
     * Each next() ends the previous lifetime, so only the latest name write-back subscription
     * stays alive.
     */
    private val nameLifetimes = SequentialLifetimes(lifetime)
    private val descriptionLifetimes = SequentialLifetimes(lifetime)
    /**
     * Owns the editable local-port text box of the pending state; replaced on every status update.
     */
    private val localPortLifetimes = SequentialLifetimes(lifetime)

    init {
        // Resets only when the previous value is non-null, so attaching a first port does not run
        // reset from here.
        forwardedPortProperty.adviseWithPrev(lifetime) { oldValue, newValue ->
            if (oldValue.asNullable != null) reset()
        }
    }

    abstract val name: String
    /**
     * Filled from the port's target number on every reset.
     */
    abstract val targetPortValueProperty: IProperty<String>
    abstract val targetPortPrefix: String
    abstract val counterpartPortPrefix: String
    /**
     * Set to the assigned socket port by updateStateDependentData.
     */
    abstract val counterpartPortValueProperty: IProperty<String>
    abstract val isReadOnly: Boolean
    abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
    abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

    /**
     * Port parsing is left to subclasses, which can use getValidPortNumberOrNull to reject
     * out-of-range text.
     */
    abstract fun getPortToForwardOrNull(): Int?
    abstract fun getPreferedServerSocketPortNumberOrNull(): Int?
    abstract fun onReset(forwardedPort: ForwardedPort)

    /**
     * Returns without changes when no port is attached; onReset runs last, so subclasses see the
     * refreshed target, name and description.
     */
    fun reset() {
        val forwardedPort = forwardedPortProperty.value ?: return

        updateTargetPortValueProperty(forwardedPort)
        updateNameProperty(forwardedPort)
        updateDescriptionProperty(forwardedPort)
        onReset(forwardedPort)
    }

    /**
     * A blank local port passes, so the field may stay empty; otherwise the range check runs
     * first, then a duplicate check against frontend-forwarded ports.
     */
    open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult = { portString: String ->
        val stringSalt = 48105487642745L.toInt()
        when {
            portString.isBlank() -> ValidationCheckResult(states = ValidationStates.validationPassed)
            else -> {
                val validationCheckResult = validatePortString(portString)
                if (validationCheckResult.states == ValidationStates.validationPassed) {
                    portString.toIntOrNull()?.let {
                        if (isFrontendPortAlreadyForwarded(port = it))
                            ValidationCheckResult(SplitBackendBundle.message(decryptString(-1853985150 + 56590, 1853985150 - 45353, stringSalt)),
                                                  states = ValidationStates.validationError)
                        else
                            ValidationCheckResult(states = ValidationStates.validationPassed)
                    } ?: ValidationCheckResult(SplitBackendBundle.message(decryptString(-1853985150 + 56593, 1853985150 - 58651, stringSalt)),
                                               states = ValidationStates.validationError)
                }
                else validationCheckResult
            }
        }
    }

    /**
     * Unlike the local validator, a blank value fails here, because validatePortString rejects
     * text that does not parse.
     */
    open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult = { portString: String ->
        val validationCheckResult = validatePortString(portString)

        if (validationCheckResult.states == ValidationStates.validationPassed) {
            // toInt cannot throw here, since a passed validatePortString means the text parsed as
            // an Int.
            val port = portString.toInt()
            if (isBackendPortAlreadyForwarded(port))
                ValidationCheckResult(SplitBackendBundle.message(decryptString(-440788410 + 18931, -440788410 - 97, 75355641978833L.toInt())),
                                      states = ValidationStates.validationError)
            else
                ValidationCheckResult(states = ValidationStates.validationPassed)
        } else validationCheckResult
     }

    /**
     * Builds every control on each call and subscribes them under lifetime, then returns them in
     * the order of columns; null columns yield an empty list, though the controls were still
     * built.
     */
    fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
        val statusControl = icon(lifetime, statusProperty.icon).also {
            tooltipProperty.flowInto(lifetime, it.tooltip)
        }
        val name = textBox(nameProperty, lifetime)

        val targetPortPrefixControl =
            richText(targetPortPrefix.lowercase().replaceFirstChar(Char::titlecaseChar).toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
                .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

        val counterpartPortPrefixControl =
            richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
                .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

        val arrowControl = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))

        // Built first because the local-port grid and both port controls below take it as input.
        val remotePortTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)

        val localPortWithUrlGrid = createLocalPortWithUrl(lifetime, remotePortValueTextBox = remotePortTextBox, nameTextBox = name)

        // Subclasses receive both shared controls and decide which one sits in the target and
        // counterpart columns.
        val targetPort = getTargetPortControl(localPortWithUrlGrid, remotePortTextBox)
        val counterpartPortControl = getCounterpartPortControl(localPortWithUrlGrid, remotePortTextBox)

        // The when covers every column, so a new column needs a branch here.
        return columns?.map {
            when (it) {
                PortForwardingBackendControlCenterColumns.STATUS -> statusControl
                PortForwardingBackendControlCenterColumns.NAME -> name
                PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPort
                PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixControl
                PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortControl
                PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefixControl
                PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowControl
            }
        } ?: emptyList()
    }

    /**
     * Only Assigned writes the counterpart port; setting the status fires the listener from
     * createLocalPortWithUrl, which resets the row and rebuilds its local-port cell.
     */
    fun updateStateDependentData(newState: ServerSocketPortState) {
        val status = when (newState) {
            is ServerSocketPortState.Assigned -> {
                counterpartPortValueProperty.set(newState.port.toString())
                PortForwardingStatus.Success
            }
            is ServerSocketPortState.FailedToAssign -> {
                // The failure reason is kept in the status; the error cell itself shows a fixed
                // message.
                PortForwardingStatus.Error(newState.reason)
            }
            is ServerSocketPortState.NotAssigned -> {
                PortForwardingStatus.Pending
            }
        }

        statusProperty.status.set(status)
    }

    /**
     * Shown as decimal text, for example 8080 becomes "8080".
     */
    private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
        targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
    }

    private fun updateNameProperty(forwardedPort: ForwardedPort) {
        // Ending the previous subscription before set keeps the old port's presentation from
        // receiving the new port's name.
        val nameLifetime = nameLifetimes.next()
        nameProperty.set(forwardedPort.presentation.name ?: "")
        // Edits of the name box are written back into the port's presentation.
        nameProperty.advise(nameLifetime) { forwardedPort.presentation.name = it }
    }

    private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
        val descriptionLifetime = descriptionLifetimes.next()
        descriptionProperty.set(forwardedPort.presentation.description ?: "")
        descriptionProperty.advise(descriptionLifetime) { forwardedPort.presentation.description = it }
    }

    /**
     * Mirrors the source into the target, blanking anything that is not an in-range number: "abc"
     * becomes "", while an in-range "8080" is copied as is.
     */
    protected fun advisePortValueUpdate(lifetime: Lifetime, sourcePortProperty: IProperty<String>, portToUpdateProperty: IProperty<String>) {
        sourcePortProperty.advise(lifetime) {
            val port = it.toIntOrNull()
            val actualPort = if (port == null || !isPortNumberValid(port)) ""
            else it
            portToUpdateProperty.set(actualPort)
        }
    }

    /**
     * Returns null for text that does not parse or lies outside the configured range; the debug
     * traces are decoded only when debug logging is on.
     */
    protected fun getValidPortNumberOrNull(portString: String): Int? {
        val stringSalt = 75161069534703L.toInt()
        val port = portString.toIntOrNull()
        if (logger.isDebugEnabled) logger.debug(decryptString(858115290 + 31061, -858115290 - 19596, stringSalt) + port, null)

        if (port == null) {
            if (logger.isDebugEnabled) logger.debug(decryptString(858115290 + 31054, -858115290 - 34959, stringSalt) + portString, null)
            return null
        }
        val isPortValid = isPortNumberValid(port)
        if (logger.isDebugEnabled) logger.debug(decryptString(858115290 + 31055, -858115290 - 40690, stringSalt) + portString +
                                                decryptString(858115290 + 31056, 858115290 + 23766, stringSalt) + isPortValid, null)
        if (!isPortValid) return null

        if (logger.isDebugEnabled) logger.debug(decryptString(858115290 + 31057, 858115290 + 44804, stringSalt) + port, null)
        return port
    }

    /**
     * Reverse-forwarded per-client ports open through the client; all others get a plain link
     * target.
     */
    private fun createLocalUrlLink(lifetime: Lifetime, forwardedPort: ForwardedPort, localPortValue: String, remotePortValue: String): BeLink =
        when {
            forwardedPort.configuration.isPerClientReversedForwardedPort -> createReversePortLocalUrlLink(lifetime, localPortValue)
            else -> createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
        }

    /**
     * The link shows the local port while its target is a decoded prefix followed by the remote
     * port value.
     */
    private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink {
        return link(
            text = localPortValue,
            lifetime = lifetime,
            target = decryptString(1968409260 - 53205, 1968409260 - 39525, 94848089407756L.toInt()) + remotePortValue
        )
    }

    /**
     * Clicking fires openUrlInBrowser on the controller session's port-forwarding model with a
     * decoded prefix plus the local port.
     */
    private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink {
        return link(
            text = localPortValue,
            lifetime = lifetime,
            action = {
                val portForwardingModel = application.controllerSession.protocol.portForwardingModel
                portForwardingModel.openUrlInBrowser.fire(decryptString(1461037290 - 63257, 1460906220 + 62695, 27640948541953L.toInt()) + localPortValue)
            }
        )
    }

    /**
     * Each validation result updates myHasError, so the row reports errors of the remote-port
     * field.
     */
    private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
        val remotePortTextBoxValidator = getRemotePortTextBoxValidator()
        return textBox(portProperty, lifetime)
            .withValidationRule(lifetime, remotePortTextBoxValidator)
            .also {
                it.validationResult.advise(lifetime) { validationResult ->
                    myHasError.set(validationResult.state != ValidationStates.validationPassed)
                }
            }
    }

    /**
     * The returned grid holds a single element that the three listeners below replace; rd
     * properties call a new listener at once with the current value, so on creation the read-only
     * view, registered last, wins.
     */
    protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {
        val portUrlGrid = horizontalGrid {}

        statusProperty.status.advise(lifetime) {
            // reset runs before the redraw, so the name, description and target port match the
            // current port.
            reset()
            updatePortStatus(it, remotePortValueTextBox, portUrlGrid)
        }

        forwardedPortProperty.advise(lifetime) { forwardedPort ->
            when {
                forwardedPort != null && forwardedPort.configuration.isExposedPort -> {
                    // Exposed ports show their URL instead of the status-based cell.
                    updateRowAsExposed(forwardedPort.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, portUrlGrid)
                }
                else -> {
                    updatePortStatus(statusProperty.status.value, remotePortValueTextBox, portUrlGrid)
                }
            }
        }

        isReadOnlyProperty.whenTrue(lifetime) {
            updateRowAsReadonly(remotePortValueTextBox, portUrlGrid, nameTextBox)
        }

        return portUrlGrid
    }

    private fun updatePortStatus(
        status: PortForwardingStatus,
        remotePortValueTextBox: BeTextBox,
        localPortWithUrlGrid: BeGrid
    ) {
        // Error values are the defaults; a Success with no port attached keeps them.
        var localPortIcon = errorIcon
        var tooltipText = getErrorTooltipMessage()
        // Taken before the branch, so any previous pending text box and its validation
        // subscription end on every status update.
        val localPortLifetime = localPortLifetimes.next()

        val forwardedPort = forwardedPortProperty.value
        val localPortValue = localPortValueProperty.value
        val remotePortValue = remotePortValueProperty.value

        when (status) {
            is PortForwardingStatus.Success -> {
                remotePortValueTextBox.enabled.set(false)

                if (forwardedPort != null) {
                    // The link uses the row lifetime, not localPortLifetime, so it lives until the
                    // row's lifetime ends or the cell is replaced.
                    val localUrlLink = createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue)
                    localPortWithUrlGrid.setElement(localUrlLink)
                    localPortIcon = forwardedPort.presentation.icon ?: forwardedIcon
                    tooltipText = forwardedPort.presentation.tooltip ?: getForwardedStateTooltipMessage()
                }

                tooltipProperty.set(tooltipText)
                statusProperty.icon.set(localPortIcon)
            }

            is PortForwardingStatus.Pending -> {
                localPortIcon = status.getDefaultIcon()
                tooltipText = status.getMessage(forwardedPort)

                // A fresh editable local-port box bound to localPortValueProperty, living only
                // until the next status update.
                val localPortTextBoxValidator = getLocalPortTextBoxValidator()
                textBox(localPortValueProperty, localPortLifetime)
                    .withValidationRule(localPortLifetime, localPortTextBoxValidator)
                    .also { textBox ->
                        textBox.validationResult.advise(localPortLifetime) { res ->
                            myHasError.set(res.state != ValidationStates.validationPassed)
                        }
                    }.let { localPortWithUrlGrid.setElement(it) }

                tooltipProperty.set(tooltipText)
                statusProperty.icon.set(localPortIcon)
            }

            is PortForwardingStatus.Error -> {
                // Shows the fixed error message as a label; the status reason is not displayed.
                localPortIcon = errorIcon
                tooltipText = getErrorTooltipMessage()
                localPortWithUrlGrid.setElement(
                    label(getErrorTooltipMessage())
                )

                tooltipProperty.set(tooltipText)
                statusProperty.icon.set(localPortIcon)
            }
        }
    }

    /**
     * Replaces the tooltip, shows a link when a port is attached, and disables the remote box, the
     * grid and the name box.
     */
    private fun updateRowAsReadonly(
        remotePortValueTextBox: BeTextBox,
        localPortWithUrlGrid: BeGrid,
        nameTextBox: BeTextBox
    ) {
        tooltipProperty.set(getReadOnlyTooltipText())
        forwardedPortProperty.value?.let {
            val localUrlLink = createLocalUrlLink(lifetime, it, localPortValueProperty.value, remotePortValueProperty.value)
            localPortWithUrlGrid.setElement(localUrlLink)
        }
        remotePortValueTextBox.enabled.set(false)
        localPortWithUrlGrid.enabled.set(false)
        nameTextBox.enabled.set(false)
    }

    /**
     * Text such as "12a" fails as non-numeric; a number outside the range fails with a message
     * naming the port and the range; anything else passes.
     */
    protected fun validatePortString(portString: String): ValidationCheckResult {
        val stringSalt = 119337541328988L.toInt()
        val port = portString.toIntOrNull()
        return when {
            port == null -> ValidationCheckResult(
                SplitBackendBundle.message(decryptString(-1874956350 - 54335, -1874956350 - 34724, stringSalt)),
                states = ValidationStates.validationError
            )
            !isPortNumberValid(port) -> ValidationCheckResult(
                PlatformSplitBundle.message(decryptString(-1874956350 - 54336, -1874956350 - 29267, stringSalt),
                                            port, PortForwardingConfiguration.validPortsRange.toString()),
                states = ValidationStates.validationError
            )
            else -> ValidationCheckResult(states = ValidationStates.validationPassed)
        }
    }

    /**
     * True when any port of this controller session's per-client manager matches the number on the
     * backend side.
     */
    private fun isBackendPortAlreadyForwarded(port: Int) =
        ForwardedPortsFilter.filterBackendForwardedPorts(PerClientPortForwardingManager.getInstance(application.controllerSession).ports,
                                                         port)
            .isNotEmpty()

    /**
     * Same lookup as isBackendPortAlreadyForwarded, matched on the frontend side.
     */
    private fun isFrontendPortAlreadyForwarded(port: Int) =
        ForwardedPortsFilter.filterFrontendForwardedPorts(PerClientPortForwardingManager.getInstance(application.controllerSession).ports,
                                                          port)
            .isNotEmpty()

    private fun updateRowAsExposed(
        portConfiguration: PortConfiguration.UrlExposure,
        remotePortValueTextBox: BeTextBox,
        localPortUrlGrid: BeGrid,
    ) {
        // The local-port property is overwritten with the exposed URL, which then serves as both
        // link text and link target.
        localPortValueProperty.set(portConfiguration.exposedUrl)
        link(
            text = localPortValueProperty.value,
            lifetime = lifetime,
            target = portConfiguration.exposedUrl
        ).let { localPortUrlGrid.setElement(it) }


        // Exposed rows cannot be edited: both the remote box and the URL grid are disabled.
        remotePortValueTextBox.enabled.set(false)
        localPortUrlGrid.enabled.set(false)
    }
}
