/*
 * Part of the server stand-in (see GroupsServer): the task calls.
 */
package server;

class TaskHandlers {
	static void register(GroupsServer server) {
	}
}
