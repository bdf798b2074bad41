/*
 * Holds a mutable, untyped list whose elements callers must cast themselves.
 */
package com.evreno.models

import java.util.ArrayList

class Effect(val listEffect: ArrayList<Any>)
