/*
 * Declares an empty final class with no fields or methods.
 */
package com.lorvavik.ibohao;

public final class R$anim {
}
