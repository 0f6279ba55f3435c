package elteto.types;

/**
 * Where a declaration puts its variable: the globals section, the system section, the section of
 * the template instance being declared, the current stack frame, or the struct being built.
 */
public enum EScopeType {
	GLOBAL, SYSTEM, TEMPLATE, LOCAL, STRUCT
}
