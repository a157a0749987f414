// Stand-in for the Expo modules host: a return type, a plain holder.
package oc

class y_2(val converter: z_2)
