/*
 * Gradle task that produces repository source for an Oracle BI server by handing binary, password,
 * mode and the repository location chosen by mode to Lifecycle.metadataSource. When both
 * projectRpd and targetRpd are set, it first compares them into patch.xml and patches binary. In
 * 'dir' mode it then copies variable files from varDir over the generated ones whenever only the
 * variable value differs. Each step goes through a Lifecycle built from product, so product must
 * be set before the action runs.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.common.Utils
import com.syneria.obi.Lifecycle
import com.syneria.obi.Server
import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class MetadataSourceTask extends ServerTask{

    @Input
    Boolean resetVariables

    @Internal
    Object getVarSourceDir(){
        // Resolves against whichever repository location the current mode selects.
        project.file("${repository}/oracle/bi/server/base/Variable")
    }

    // Source outputs
    @OutputDirectory
    @Optional
    File dir

    @OutputFile
    @Optional
    File xml

    @OutputFile
    @Optional
    File bin


    // Compare output
    @OutputFile
    @Optional
    File patch = project.file(temporaryDir.canonicalPath + '/patch.xml')

    @OutputFile
    @Optional
    File decision = project.file(temporaryDir.canonicalPath + '/decision.csv')

    // Source modes
    @Input
    String mode = 'dir'

    @Internal
    File varDir

    @Input
    String password

    // patch upgrade mode
    @Input @Optional
    String patchMode = 'upgrade'

    @InputFile
    File binary

    @InputFile
    @Optional
    File projectRpd

    @InputFile
    @Optional
    File targetRpd

    @Internal
    Object output = new ByteArrayOutputStream()

    @Internal
    Object error = new ByteArrayOutputStream()

    @Internal Server product

    @Internal Object getLifecycle(){
        // A new Lifecycle is built on every read of lifecycle, wrapping whatever product holds at
        // that moment.
        new Lifecycle(product)
    }

    @Internal
    Object getRepository(){
        // 'xml' selects xml and 'bin' selects bin. Any other value, including the default 'dir',
        // selects dir.
        if (mode == 'xml')
            xml
        else if (mode == 'bin')
            bin
        else
            dir
    }

    Object applyProjectPatch(){
        // See if there are differences.
        lifecycle.metadataCompare(patch, password, projectRpd, targetRpd, password, false)

        // Must follow the compare, which is given the same patch file.
        lifecycle.metadataPatch(patch, password, projectRpd, binary, decision, binary, patchMode, ignore)
    }

    /**
     * Use a regex to pull the variable's value from the XML
     * @param file Variable XML file.
     * @return The Variable's value.
     */
    Object getVariableValue(File file){

        // The third group captures the CDATA body up to the first ']'. (?ms) lets the outer groups
        // span lines. find returns the closure's value, or null when nothing matches, so
        // <ExprText><![CDATA[42]]></ExprText> yields 42.
        def regexPattern = /(?ms)(.*)(<ExprText><!\[CDATA\[)([^\]]*)(]]><\/ExprText>)(.*)/
        file.text.find(regexPattern){ all, rest1, pre, value, post, rest2 ->
            log.debug("variable value: ${value}")
            value
        }
    }

    /**
     * Copy variable definitions over the repository source when only the variable's value differs.
     */
    Object resetVariableMetadata(){

        // Quit now if not enabled.
        if (! (resetVariables && mode == 'dir' && (varDir.exists() && varSourceDir.exists())))
            return

        // Iterate over the Variable source Directory
        varDir.eachFile{ variableFile ->

            // Target repository version of the current file.
            def repoFile = Utils.getModifiedFile(variableFile, varSourceDir)

            // Only applies if the repo file exists, the content is not the same and the remainder of the content is the same
            if (repoFile.exists() && getVariableValue(variableFile) && variableFile.text != repoFile.text &&
                    ( variableFile.text.replace("<![CDATA[${getVariableValue(variableFile)}]]>",'')  == repoFile.text.replace("<![CDATA[${getVariableValue(repoFile)}]]>",'') )){

                // Reached only when the value is non-empty, the texts differ, and stripping each
                // file's CDATA value leaves equal text. For example, files differing only in 1 versus 2
                // match.
                log.debug("Variable defintion of ${variableFile.path} matches ${repoFile.path}.")

                // Copy the current source over to the repository source.
                project.copy {
                    from variableFile
                    // The copy keeps the file name, so it overwrites repoFile.
                    into repoFile.parentFile
                }
            }
        }
    }

    // run the appropriate metadata source
    @TaskAction Object repositorySourceTask(){

        // If this is an update and both project and target have been specified, perform the patch.
        if (projectRpd && targetRpd)
            // Patching comes first, so sourcing reads the patched binary.
            applyProjectPatch()

        lifecycle.metadataSource(binary, repository, password, mode, ignore)

        // Runs last because it overwrites files that metadataSource has just written.
        resetVariableMetadata()

    }

}
