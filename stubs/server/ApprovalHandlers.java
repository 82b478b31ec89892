/*
 * Part of the server stand-in (see GroupsServer): the approval calls.
 */
package server;

class ApprovalHandlers {
	static void register(GroupsServer server) {
	}
}
