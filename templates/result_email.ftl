Your test "${testName}" (run ${scriptId?c}) has finished: ${script.result!}.

Failures: ${failures!"-"}  Assertions: ${assertions!"-"}  Warnings: ${warnings!"-"}  Timeouts: ${timeouts!"-"}

The report: http://${host}:${serverPort}/reports/${scriptId?c}/${scriptId?c}.html
