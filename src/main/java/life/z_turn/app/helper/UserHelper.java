/*
 * Keeps the logged-in user's profile as separate key/value entries through SharedPreferencesUtil,
 * with every method static and keyed by fixed strings. saveCurrentUser writes the login data, and
 * getCurrentUser rebuilds a SimpleUserEntity from it, reporting no user when the session token is
 * empty or the id is 0; isLogin and getUserEntity both build on that check. getUserEntity adds the
 * gender, character and birthday entries that saveUserEntity and the update methods write, and
 * logout clears the store.
 */
package life.z_turn.app.helper;

import android.content.Context;

import java.util.Date;

import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.entity.UserEntity;
import life.z_turn.app.util.SharedPreferencesUtil;
import life.z_turn.app.util.StringUtil;

/**
 * 用户辅助类，帮助执行登录，登出，获取，保存当前用户这些基本操作
 */
public class UserHelper {

    /**
     * 保存当前登录用户到本地
     * @param context 应用的上下文
     * @param entity 当前登录用户
     */
    public static void saveCurrentUser(Context context, SimpleUserEntity entity) {

        SharedPreferencesUtil.putInt(context, "id", entity.getId());
        SharedPreferencesUtil.putString(context, "sessionToken", entity.getSessionToken());
        SharedPreferencesUtil.putString(context, "avatarUrl", entity.getAvatarUrl());
        // The username is stored under the key "nickname", the same key updateNickname writes and
        // getCurrentUser reads back into username.
        SharedPreferencesUtil.putString(context, "nickname", entity.getUsername());
        SharedPreferencesUtil.putString(context, "mobilePhoneNumber", entity.getMobilePhoneNumber());
    }

    /**
     * 当前用户是否已经登录
     * @param context 应用上下文
     * @return true 如果用户已经登录，否则false
     */
    public static boolean isLogin(Context context) {

        // Logged in means getCurrentUser found both a non-empty session token and a non-zero id;
        // the other stored fields are not checked.
        return getCurrentUser(context) != null;
    }

    /**
     * 当前用户登出
     * @param context 应用上下文
     */
    public static void logout(Context context) {

        // getCurrentUser decides login state from the token and id entries, so clearing them is
        // what makes getCurrentUser and isLogin report no user afterwards.
        SharedPreferencesUtil.clear(context);
    }

    /**
     * 获取当前登录用户
     * @param context 应用上下文
     * @return 当前登录用户，如果当前用户尚未登录则为null
     */
    public static SimpleUserEntity getCurrentUser(Context context) {

        String sessionToken = SharedPreferencesUtil.getString(context, "sessionToken");
        int id = SharedPreferencesUtil.getInt(context, "id");

        SimpleUserEntity entity = new SimpleUserEntity();
        // Both checks must pass: a saved token with id 0 still gives null, and so does id 42 with
        // an empty token.
        if (StringUtil.isEmpty(sessionToken) || id == 0) {

            entity = null;
        } else {

            entity.setSessionToken(sessionToken);
            entity.setId(id);
            entity.setAvatarUrl(SharedPreferencesUtil.getString(context, "avatarUrl"));
            entity.setMobilePhoneNumber(SharedPreferencesUtil.getString(context, "mobilePhoneNumber"));
            entity.setUsername(SharedPreferencesUtil.getString(context, "nickname"));
        }

        return entity;
    }

    /**
     * 获取当前登录用户的完整信息
     * @param context 应用上下文
     * @return 当前登录用户的完整信息, 如果用户尚未登录则返回null
     */
    public static UserEntity getUserEntity(Context context) {

        SimpleUserEntity simpleUserEntity = getCurrentUser(context);

        if (simpleUserEntity == null)
            return null;
        else {

            UserEntity entity = new UserEntity();

            entity.setAvatarUrl(simpleUserEntity.getAvatarUrl());
            entity.setUsername(simpleUserEntity.getUsername());
            entity.setSessionToken(simpleUserEntity.getSessionToken());
            entity.setMobilePhoneNumber(simpleUserEntity.getMobilePhoneNumber());
            entity.setId(simpleUserEntity.getId());
            // Gender and character come straight from their int entries with no check, unlike the
            // token and id above.
            entity.setGenderId(SharedPreferencesUtil.getInt(context, "genderId"));
            entity.setCharacterId(SharedPreferencesUtil.getInt(context, "characterId"));

            long birthday = SharedPreferencesUtil.getLong(context, "birthday_ms");
            // A stored 0 is read as no birthday, so the field stays unset; a value such as
            // 86400000 becomes the Date one day after the epoch.
            if (birthday != 0)
                entity.setBirthday(new Date(birthday));

            return entity;
        }
    }

    /**
     * 修改保存的当前用户的昵称
     * @param context 应用上下文
     * @param nickname 新的昵称
     */
    public static void updateNickname(Context context, String nickname) {

        SharedPreferencesUtil.putString(context, "nickname", nickname);
    }

    /**
     * 修改当前用户保存的头像Url
     * @param context 应用上下文
     * @param avatarUrl 新的头像Url
     */
    public static void updateAvatar(Context context, String avatarUrl) {

        SharedPreferencesUtil.putString(context, "avatarUrl", avatarUrl);
    }

    /**
     * 保存当前用户的所有信息到本地
     * @param context 应用上下文
     * @param entity 新的用户信息
     */
    public static void saveUserEntity(Context context, UserEntity entity) {

        // The id and session token are not written here, so the login state saved by
        // saveCurrentUser is left as it was; when getBirthday is null no put happens, so a
        // birthday stored earlier keeps its value.
        SharedPreferencesUtil.putString(context, "avatarUrl", entity.getAvatarUrl());
        SharedPreferencesUtil.putString(context, "nickname", entity.getUsername());
        SharedPreferencesUtil.putString(context, "mobilePhoneNumber", entity.getMobilePhoneNumber());
        SharedPreferencesUtil.putInt(context, "characterId", entity.getCharacterId());
        SharedPreferencesUtil.putInt(context, "genderId", entity.getGenderId());
        // 生日可能尚未设置
        if (entity.getBirthday() != null)
            SharedPreferencesUtil.putLong(context, "birthday_ms", entity.getBirthday().getTime());
    }

    /**
     * 更新当前用户的性别
     * @param context 应用上下文
     * @param genderId 性别的Id
     */
    public static void updateGenderId(Context context, int genderId) {

        SharedPreferencesUtil.putInt(context, "genderId", genderId);
    }

    /**
     * 更新当前用户的生日
     * @param context 应用上下文
     * @param birthday 用户的新生日日期
     */
    public static void updateBirthday(Context context, Date birthday) {

        // Stored as epoch milliseconds in the same "birthday_ms" entry getUserEntity reads; the
        // date must not be null, since getTime is called on it directly.
        SharedPreferencesUtil.putLong(context, "birthday_ms", birthday.getTime());
    }

    /**
     * 更新当前用户的characterId
     * @param context 应用上下文
     * @param characterId 新的characterId
     */
    public static void updateCharacter(Context context, int characterId) {

        SharedPreferencesUtil.putInt(context, "characterId", characterId);
    }
}
