/*
 * Empty abstract class that declares no members.
 */
package ads.internal;

public abstract class BaseModel2 {}
