package org.velleren.kidsplayer.offlinetest

/** Why a call failed. */
enum class TgProblem {
    NO_KEYS,

    /** The device could not reach the service. */
    OFFLINE,

    SIGNED_OUT,

    BAD_LOGIN,
    ELSEWHERE,
    NOT_FOUND,
    SERVER,
}
