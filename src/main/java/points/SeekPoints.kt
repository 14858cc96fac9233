/*
 * Declares an empty class for the seek points that seek tables return.
 */
package points

class SeekPoints
