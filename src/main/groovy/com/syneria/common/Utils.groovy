/*
 * Small static helpers shared by the tasks: the local host name, the file of the same name in
 * another directory, and the Grgit checkout arguments for a branch name.
 */
package com.syneria.common

class Utils {

    static String getHostname() {
        InetAddress.localHost.hostName
    }

    static File getModifiedFile(File file, File dir) {
        new File(dir, file.name)
    }

    /**
     * A remote branch such as 'origin/x' checks out a new local branch 'x' that starts from it;
     * any other name checks out that branch as it is.
     */
    static Map getModifiedBranch(String branch) {
        def remote = branch =~ /^origin\/(.+)$/
        remote ? [branch: remote[0][1], startPoint: branch, createBranch: true] : [branch: branch]
    }
}
