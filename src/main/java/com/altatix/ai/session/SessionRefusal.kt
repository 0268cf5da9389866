package com.altatix.ai.session

/** Thrown by a tool when its session may not do what was asked; [message] says why. */
class SessionRefusal(message: String) : RuntimeException(message)
