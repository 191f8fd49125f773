// Stand-in: an empty class. Kid uses only its package name, as the package of an app it checks for.
package com.google.a.a;

public class a_2 {
}
