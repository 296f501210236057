/*
 * Lists the upgrade steps, each with a numeric code, the AT command sent on entering it and two
 * reply checks. FirmwareUpgrader calls matchesReply to advance and isErrorReply to fail or resend
 * a block. By default any reply matches and none counts as an error.
 */
package com.galbedex.rcsdk.upgrade2

import java.util.regex.Pattern

enum class UpgradeStep(val code: Int, val command: String) {

    NO(0, ""),

    /**
     * 查询版本信息
     */
    VER(1, "AT+VER -?\r\n") {
        // Rewriting -b1 to -b0 lets a version reply match whichever boot value the device reports.
        override fun matchesReply(txt: String): Boolean =
            matchesBootInfo(txt.replace("-b1", "-b0"), 0)
    },

    UPDATE_VER1(1, "AT+VER -?\r\n") {
        override fun matchesReply(txt: String): Boolean =
            matchesBootInfo(txt.replace("-b1", "-b0"), 0)
    },

    UPDATE_BOOT(2, "AT+VER -b1\r\n") {
        override fun matchesReply(txt: String): Boolean {
            return txt == "AT+KEY\r"
        }
    },

    UPDATE_KEY(3, "AT+VER -k123456\r\n") {
        override fun matchesReply(txt: String): Boolean {
            return txt == "AT+OK\r"
        }
    },

    UPDATE_WAIT(4, ""),

    UPDATE_VER2(5, "AT+VER -?\r\n") {
        // Only -b1 counts as upgrade mode here, and a -b0 reply is the error case.
        override fun matchesReply(txt: String): Boolean =
            matchesBootInfo(txt, 1)

        override fun isErrorReply(txt: String): Boolean =
            matchesBootInfo(txt, 0)
    },

    UPDATE_SEND(6, "AT+UPDATA -f") {
        override fun matchesReply(txt: String) = txt.contains("AT+OK -n")
        override fun isErrorReply(txt: String) = txt.contains("AT+ERR -n")
    };

    open fun matchesReply(txt: String): Boolean = true
    open fun isErrorReply(txt: String): Boolean = false


    /**
     * 判断应答是否为带指定 -b 值的版本信息
     */
    fun matchesBootInfo(txt: String, targetBoot: Int): Boolean {
        // The reply must start with "AT+OK -b". The six chars of "AT+OK " and every \r are
        // dropped, and the rest must match in full; for example, "AT+OK -b1 -hA1 -v12\r" matches
        // with targetBoot 1.
        return if (txt.startsWith("AT+OK -b")) {
            val pattern = Pattern.compile("-b$targetBoot -h(.*) -v(.*)")
            val s = txt.substring(6)
            pattern.matcher(s.replace("\r", "")).matches()
        } else {
            false
        }
    }
}
