/*
 * Declares an empty package object for the appcontainer package.
 */
package com.dravivo.m2ee

package object appcontainer {}
