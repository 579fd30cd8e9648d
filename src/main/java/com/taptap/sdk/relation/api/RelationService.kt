/*
 * Starts a chat with, or a game invite to, a user id.
 */
package com.taptap.sdk.relation.api

interface RelationService {
    fun chatFriend(userId: String)
    fun inviteGame(userId: String)
}
