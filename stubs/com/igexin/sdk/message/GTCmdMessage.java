// Stand-in for the Getui push SDK's GTCmdMessage: only the type that a callback takes.
package com.igexin.sdk.message;

/**
 * Empty in this stub; the Getui SDK's class carries the command's action and ids.
 */
public class GTCmdMessage {
}
