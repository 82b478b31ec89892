/*
 * Part of the server stand-in (see GroupsServer): the crm calls.
 */
package server;

class CrmHandlers {
	static void register(GroupsServer server) {
	}
}
