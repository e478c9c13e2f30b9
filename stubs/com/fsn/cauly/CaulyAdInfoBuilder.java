// Stand-in for the Cauly ad SDK, which no registry here serves: it serves no ad.
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
    public CaulyAdInfoBuilder(String appId) {}

    public CaulyAdInfo build() { return new CaulyAdInfo(); }
}
