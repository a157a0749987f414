// Stand-in for the Expo modules host: the events a module can listen to.
package Zb

enum class e_2 { MODULE_DESTROY }
