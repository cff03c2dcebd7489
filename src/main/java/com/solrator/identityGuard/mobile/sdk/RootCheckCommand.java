/*
 * Enum whose single constant holds the argument array that CommandRunner passes to process
 * execution.
 */
package com.solrator.identityGuard.mobile.sdk;

enum RootCheckCommand {

    check_su_binary(new String[]{"/system/xbin/which", "" });

    String[] arguments;

    RootCheckCommand(String[] args){
        this.arguments = args;
    }
}
