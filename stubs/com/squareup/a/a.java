/*
 * Stand-in for the outside library class com.squareup.a.a, which no registry serves under that name: the app
 * only takes its shared instance.
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
