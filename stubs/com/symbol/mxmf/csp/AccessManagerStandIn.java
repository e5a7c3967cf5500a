/*
 * STAND-IN for the access manager CSP (TLC AccessMgr): answers "true" or "false" for a package
 * from the list of packages it holds.
 */
package com.symbol.mxmf.csp;

import java.util.Arrays;
import java.util.List;

public class AccessManagerStandIn extends CspStandIn {

    private final List<String> allowedPackages;

    public AccessManagerStandIn(String... allowedPackages) {
        super("AccessMgr");
        this.allowedPackages = Arrays.asList(allowedPackages);
    }

    @Override
    public String getProperty(String packageName) {
        return packageName == null ? tlc : String.valueOf(allowedPackages.contains(packageName));
    }
}
