Your test "${testName}" (run ${scriptId?c}) could not be run: ${script.result!"no reason given"}.

See the runs at http://${host}:${serverPort}/bbq/listScripts
