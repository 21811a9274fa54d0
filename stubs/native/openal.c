/* Stand-in for the sound library (libOPENAL.so) that the game's native engine links with.
 * The Java side only loads it and calls nothing in it. */
int openal_stand_in(void) { return 0; }
