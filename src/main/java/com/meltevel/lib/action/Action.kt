/*
 * Empty base type for the entries kept in CallActivity's listeners list; it declares no members.
 */
package com.meltevel.lib.action

abstract class Action
