Test "${testName}" failed
