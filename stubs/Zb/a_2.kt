// Stand-in for the Expo modules host: a listener of a module event; the host runs body.
package Zb

class a_2(val event: e_2, val body: () -> Unit)
