package elteto.symboltable;

import java.util.LinkedHashMap;

/**
 * Assoziates an Id to an object
 */
public class SymbolList extends LinkedHashMap<String, Object> {}
