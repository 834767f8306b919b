/*
 * Base for named containers that create tasks: task names are the container name followed by the
 * capitalized suffix, e.g. "nightly" and "baselineBvt" give "nightlyBaselineBvt".
 */
package com.syneria.obi.gradle.containers

class TaskContainer {

    String name

    String getTaskName(String suffix) {
        name + suffix.capitalize()
    }
}
