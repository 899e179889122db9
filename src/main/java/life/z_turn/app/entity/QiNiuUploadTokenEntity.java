/*
 * Holds the upload token used to upload a file to Qiniu, and the token is read-only.
 */
package life.z_turn.app.entity;

/**
 * 七牛上传凭证
 */
public class QiNiuUploadTokenEntity {

    private String uploadToken;

    public String getUploadToken() {
        return uploadToken;
    }
}
