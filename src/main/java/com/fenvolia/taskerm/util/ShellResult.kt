package com.fenvolia.taskerm.util

// A finished shell command: its exit code and its output (stdout and stderr together).
class ShellResult(val exitCode: Int, val output: String)
