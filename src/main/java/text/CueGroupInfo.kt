/*
 * Declares CueGroupInfo, a class with no members, fields or state.
 */
package text

class CueGroupInfo
