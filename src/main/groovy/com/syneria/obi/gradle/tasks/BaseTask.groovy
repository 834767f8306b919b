/*
 * Lets Gradle tasks express a file as a path relative to a base directory; the String overloads
 * resolve their arguments through project.file and hand off to the File-based version, which does
 * the work.
 */
package com.syneria.obi.gradle.tasks

import org.gradle.api.DefaultTask

class BaseTask extends DefaultTask {

    /**
     * Return a relative path string from the given base directory to the target file.
     *
     * @param relativeDir Base directory for creating a relative path.
     * @param file the target file
     * @return A relative POSIX path (no trailing slashes).
     */
    String getRelativePath(File relativeDir, File file) {
        // URI.relativize strips the base prefix, e.g. base /p/out/ and file /p/out/cat/x/ give
        // cat/x/, trimmed here to cat/x; a file outside the base comes back as its full file URI
        // string.
        return relativeDir.toURI().relativize(file.toURI()).toString().replaceAll('/$', '')
    }

    /**
     * Return a relative path string from the given base directory to the target file.
     *
     * @param relativePath Base directory for creating a relative path.
     * @param file the target file
     * @return A relative POSIX path (no trailing slashes).
     */
    String getRelativePath(String relativePath, File file) {
        return getRelativePath(project.file(relativePath), file)
    }

    /**
     * Return a relative path string from the given base directory to the target file.
     *
     * @param relativePath Base directory for creating a relative path.
     * @param filePath the target file
     * @return A relative POSIX path (no trailing slashes).
     */
    String getRelativePath(String relativePath, String filePath) {
        return getRelativePath(project.file(relativePath), project.file(filePath))
    }


}
