// Stand-in for the Expo modules host: a type description, a plain holder.
package Sc

class n_2(val type: Class<*>, val nullable: Boolean, val parameters: List<n_2>)
