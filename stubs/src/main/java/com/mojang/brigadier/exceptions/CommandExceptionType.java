// Stand-in for Brigadier's CommandExceptionType: a plain replacement so this mod runs here; not Brigadier's code.
package com.mojang.brigadier.exceptions;

/** Marks a kind of command error. */
public interface CommandExceptionType {
}
