Test "${testName}" finished: success
