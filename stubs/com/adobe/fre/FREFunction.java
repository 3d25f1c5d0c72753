// Stand-in for the AIR runtime's Java API (not served): a function that AIR calls by name.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
