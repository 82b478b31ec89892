/*
 * Part of the server stand-in (see GroupsServer): the chat calls.
 */
package server;

class ChatHandlers {
	static void register(GroupsServer server) {
	}
}
