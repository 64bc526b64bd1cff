/*
 * Holds a single shared, untyped ThreadLocal; each thread sees its own value.
 */
package threadlocal;

public abstract class ThreadLocalHolder {

	public static final ThreadLocal local = new ThreadLocal<>();
}
