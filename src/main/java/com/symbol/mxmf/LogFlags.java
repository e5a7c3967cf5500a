package com.symbol.mxmf;

/**
 * The log switches under the name some classes use: LogFlags.debug is DebugFlags.debug.
 */
class LogFlags extends DebugFlags {
}
