Test "${testName}" finished with warnings
