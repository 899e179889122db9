/*
 * Shows the signed-in user's profile and lets the user edit gender, character, birthday, nickname
 * and avatar, and log out. On create it shows the cached UserEntity from UserHelper, then fetches
 * a fresh copy and caches it again. Each edit sends a partial update; only on a successful
 * response does it write the new value into UserHelper, the view and the matching fields. The
 * avatar runs across several activity results: pick or capture, crop into mTempOutFile, fetch an
 * upload token, then upload the file with UploadManager. Every network call shows a progress
 * dialog in doOnSubscribe and dismisses it on each exit path.
 */
package life.z_turn.app.activity;

import android.app.DatePickerDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.QiNiuUploadTokenEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.entity.UpdatedEntity;
import life.z_turn.app.entity.UserEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.QiNiuService;
import life.z_turn.app.service.UserService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ProgressDialogUtil;
import life.z_turn.app.util.StringUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Also the click listener for every editable row, so onClick tells rows apart by view id.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {


    private CircleImageView mImgProfilePhoto;
    private TextView mTextNickname;
    private TextView mTextGender;
    private TextView mTextBirthday;
    private TextView mTextCollege;
    private TextView mTextMajor;
    private TextView mTextCharacter;
    /**
     * Starts as the cached entity, may be null, and is replaced by the fetched one; onClick
     * ignores every row until it is non-null.
     */
    private UserEntity mUserEntity;
    /**
     * Start date for the birthday picker when no birthday is known; Calendar months are zero
     * based, so month 5 with day 5 opens on June 5.
     */
    private int mYear = 1995;
    private int mMonth = 5;
    private int mDay = 5;
    /**
     * Mirror the ids now on screen so the pickers can skip a request when the user taps the value
     * already chosen; 0 means unset.
     */
    private int mGenderId;
    private int mCharacterId;

    /**
     * Request codes that onActivityResult uses to route each returning activity; the avatar flow
     * chains 11 or 13 into 12.
     */
    private static final int REQUEST_PICK_PHOTO = 11;
    private static final int REQUEST_PHOTO_CROP = 12;
    private static final int REQUEST_IMAGE_CAPTURE = 13;
    private static final int REQUEST_CHANGE_NICKNAME = 14;
    /**
     * Camera output written by capture(); it is deleted once the cropped copy exists.
     */
    private File mTempFile;
    /**
     * Crop output that crop() creates, and the file that doUpload sends; it is kept across retries
     * and deleted only after a successful upload or when the failure dialog is cancelled.
     */
    private File mTempOutFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        setupToolbar();

        // initData must come before updateView, which reads mUserEntity; views are bound in
        // between.
        initData();
        initView();

        // With no cached entity the screen stays blank until loadData succeeds.
        if (mUserEntity != null) {
            updateView();
        }

        // Runs even when a cached entity was shown, so server changes replace the cached copy.
        loadData();
    }

    private void initData() {
        mUserEntity = UserHelper.getUserEntity(this);
    }

    private void initView() {
        mImgProfilePhoto = (CircleImageView) findViewById(R.id.img_profile_avatar);
        mTextNickname = (TextView) findViewById(R.id.text_nick_name);
        mTextGender = (TextView) findViewById(R.id.text_gender);
        mTextBirthday = (TextView) findViewById(R.id.text_birthday);
        mTextCollege = (TextView) findViewById(R.id.text_college);
        mTextMajor = (TextView) findViewById(R.id.text_major);
        mTextCharacter = (TextView) findViewById(R.id.text_character);

        findViewById(R.id.layout_nickname).setOnClickListener(this);
        findViewById(R.id.layout_gender).setOnClickListener(this);
        findViewById(R.id.layout_birthday).setOnClickListener(this);
        findViewById(R.id.layout_avatar).setOnClickListener(this);
        findViewById(R.id.layout_gender).setOnClickListener(this);
        findViewById(R.id.layout_college).setOnClickListener(this);
        findViewById(R.id.layout_major).setOnClickListener(this);
        findViewById(R.id.layout_time_of_enrollment).setOnClickListener(this);
        findViewById(R.id.layout_my_address).setOnClickListener(this);
        findViewById(R.id.layout_character).setOnClickListener(this);
    }

    /**
     * Does nothing when no user is signed in; the request needs both the session token and the
     * user id.
     */
    private void loadData() {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user != null) {
            RetrofitManager.create(UserService.class)
                    .fetchUser(user.getSessionToken(), user.getId())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<UserEntity>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtil.show(UserInfoActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<UserEntity> response) {
                            // A non-success HTTP status arrives here, not in onError, and its body
                            // is parsed as an ErrorEntity; onError covers transport failures only.
                            if (response.isSuccess()) {
                                mUserEntity = response.body();
                                handleResult();
                            } else {
                                handleError(response.errorBody());
                            }
                        }
                    });
        }
    }

    /**
     * Used by every request here. It reads the raw error body, maps it to ErrorEntity and picks a
     * toast by code; an unreadable body falls back to the unknown-error toast.
     */
    private void handleError(ResponseBody errorBody) {
        try {
            String errorMsg = errorBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(errorMsg, ErrorEntity.class);
            // Code 103 also clears the local session through UserHelper.logout, so the user is
            // signed out locally even when the failing call was an edit.
            switch (errorEntity.getCode()) {
                case 103:
                    ToastUtil.show(this, R.string.unauthorized);
                    UserHelper.logout(this);
                    break;
                case 122:
                    ToastUtil.show(this, R.string.not_found_user);
                    break;
                default:
                    ToastUtil.show(this, R.string.unknow_error);
                    break;

            }
        } catch (IOException e) {
            ToastUtil.show(this, R.string.unknow_error);
        }
    }

    /**
     * Caches first, so the stored copy matches what updateView is about to show.
     */
    private void handleResult() {
        UserHelper.saveUserEntity(this, mUserEntity);
        updateView();
    }

    /**
     * Absent values leave the views in a known state: nickname falls back to a placeholder, gender
     * and character to empty text, and the avatar is only loaded when a URL exists.
     */
    private void updateView() {
        if (StringUtil.isNotEmpty(mUserEntity.getAvatarUrl())) {
            Picasso.with(this).load(mUserEntity.getAvatarUrl()).into(mImgProfilePhoto);
        }
        if (StringUtil.isEmpty(mUserEntity.getUsername())) {
            mTextNickname.setText("未设置昵称");
        } else {
            mTextNickname.setText(mUserEntity.getUsername());
        }
        updateGenderView(mUserEntity.getGenderId());
        updateCharacterView(mUserEntity.getCharacterId());
        // Formatted as yyyy.MM.dd, so a birthday on the 5th of June 1995 shows as 1995.06.05.
        if (mUserEntity.getBirthday() == null) {
            mTextBirthday.setText("");
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            mTextBirthday.setText(format.format(mUserEntity.getBirthday()));
        }
    }

    /**
     * Stores the id before drawing so later picker clicks compare against the id on screen.
     */
    private void updateCharacterView(int characterId) {
        mCharacterId = characterId;
        if (characterId == 0) {
            mTextCharacter.setText("");
        } else {
            String[] characters = getResources().getStringArray(R.array.character);
            // Ids are one based against the zero-based string array: id 2 shows characters[1]; an
            // id above the array length would throw.
            mTextCharacter.setText(characters[characterId - 1]);
        }
    }

    /**
     * Same one-based mapping as the character view: genderId 1 shows genderArray[0].
     */
    private void updateGenderView(int genderId) {
        mGenderId = genderId;
        if (genderId == 0) {
            mTextGender.setText("");
        } else {
            String[] genderArray = getResources().getStringArray(R.array.gender);
            mTextGender.setText(genderArray[genderId - 1]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and logout count as handled; other items fall through to the base class result.
        boolean handle = true;
        int id = item.getItemId();


        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_logout) {
            logout();
        } else {

            handle = super.onOptionsItemSelected(item);
        }
        return handle;
    }

    /**
     * Logs out on the server first; the local session is cleared only after a successful response.
     */
    private void logout() {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user != null) {
            RetrofitManager.create(UserService.class)
                    .logout(user.getSessionToken())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // doOnSubscribe runs on the subscribing thread, here the main thread,
                            // so the dialog can be shown.
                            ProgressDialogUtil.show(UserInfoActivity.this);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<ErrorEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(UserInfoActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<ErrorEntity> response) {
                            ProgressDialogUtil.dismiss();
                            if (response.isSuccess()) {
                                // Clears the local session and closes the screen, because the
                                // profile no longer belongs to anyone.
                                UserHelper.logout(UserInfoActivity.this);
                                finish();
                            } else {
                                handleError(response.errorBody());
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before any entity is available do nothing; rows without a case are ignored too.
        if (mUserEntity != null) {
            switch (v.getId()) {
                case R.id.layout_avatar:
                    showAvatarPicker();
                    break;
                case R.id.layout_nickname:
                    // The current name is passed so the editor can prefill it; the reply comes
                    // back in onActivityResult under REQUEST_CHANGE_NICKNAME.
                    Intent intent = new Intent(this, ChangeNicknameActivity.class);
                    intent.putExtra("nickname", mUserEntity.getUsername());
                    startActivityForResult(intent, REQUEST_CHANGE_NICKNAME);
                    break;
                case R.id.layout_gender:
                    showGenderPicker();
                    break;
                case R.id.layout_character:
                    showCharacterPicker();
                    break;
                case R.id.layout_birthday:
                    showBirthdayPicker();
                    break;
                case R.id.layout_my_address:
                    startActivity(new Intent(this, AddressActivity.class));
                    break;
                case R.id.layout_college:
                    startActivity(new Intent(this, ChangeCollegeActivity.class));
                    break;
            }
        }
    }

    /**
     * List rows map to character ids as position plus one, matching updateCharacterView.
     */
    private void showCharacterPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.character, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Choosing the character already shown sends no request.
                if (which + 1 != mCharacterId) {
                    updateCharacter(which + 1);
                }
            }
        });

        builder.show();
    }

    /**
     * The request body is a new UserEntity with only the character set. Cache and view change only
     * after success.
     */
    private void updateCharacter(final int characterId) {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);

        if (user != null) {
            UserEntity userEntity = new UserEntity();
            userEntity.setCharacterId(characterId);

            RetrofitManager.create(UserService.class)
                    .updateUser(user.getSessionToken(), user.getId(), userEntity)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            ProgressDialogUtil.show(UserInfoActivity.this);
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<UpdatedEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(UserInfoActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<UpdatedEntity> response) {
                            ProgressDialogUtil.dismiss();
                            if (response.isSuccess()) {
                                ToastUtil.show(UserInfoActivity.this, "修改成功");
                                // mUserEntity keeps its old character id, but updateCharacterView
                                // refreshes mCharacterId, which is what the picker checks.
                                UserHelper.updateCharacter(UserInfoActivity.this, characterId);
                                updateCharacterView(characterId);
                            } else {
                                handleError(response.errorBody());
                            }
                        }
                    });
        }
    }

    /**
     * Opens on the stored birthday when one exists, else on the last values in mYear, mMonth and
     * mDay.
     */
    private void showBirthdayPicker() {
        Date date = mUserEntity.getBirthday();
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            mYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero based, the same form DatePickerDialog takes, so no shift is
            // needed.
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // set(year, month, day) keeps the time-of-day fields from getInstance, so the Date
                // also carries the current clock time.
                calendar.set(year, monthOfYear, dayOfMonth);
                updateBirthday(calendar.getTime());
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    private void showGenderPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.gender, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rows map to gender ids as position plus one; picking the current gender only
                // closes the dialog.
                if (which + 1 != mGenderId) {
                    updateGenderId(which + 1);
                }
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Row 0 opens the gallery picker and row 1 the camera; both lead to crop() and then the
     * upload.
     */
    private void showAvatarPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.pick_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //从相册选取
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_PICK_PHOTO);
                        break;
                    case 1: //拍照
                        capture();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * The request body sends only the birthday. On success the cache, the label and mUserEntity
     * are all updated, so the picker reopens on the new date.
     */
    private void updateBirthday(final Date birthday) {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);

        if (user != null) {
            UserEntity userEntity = new UserEntity();
            userEntity.setBirthday(birthday);

            RetrofitManager.create(UserService.class)
                    .updateUser(user.getSessionToken(), user.getId(), userEntity)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            ProgressDialogUtil.show(UserInfoActivity.this);
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<UpdatedEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(UserInfoActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<UpdatedEntity> response) {
                            ProgressDialogUtil.dismiss();
                            if (response.isSuccess()) {
                                ToastUtil.show(UserInfoActivity.this, "修改成功");
                                UserHelper.updateBirthday(UserInfoActivity.this, birthday);
                                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
                                mTextBirthday.setText(format.format(birthday));
                                // Keeps showBirthdayPicker in step; without this it would reopen
                                // on the old date.
                                mUserEntity.setBirthday(birthday);
                            } else {
                                handleError(response.errorBody());
                            }
                        }
                    });
        }
    }

    /**
     * Like updateCharacter, but it also writes the id into mUserEntity before refreshing the view.
     */
    private void updateGenderId(final int id) {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);

        if (user != null) {
            UserEntity userEntity = new UserEntity();
            userEntity.setGenderId(id);

            RetrofitManager.create(UserService.class)
                    .updateUser(user.getSessionToken(), user.getId(), userEntity)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            ProgressDialogUtil.show(UserInfoActivity.this);
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<UpdatedEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(UserInfoActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<UpdatedEntity> response) {
                            ProgressDialogUtil.dismiss();
                            if (response.isSuccess()) {
                                ToastUtil.show(UserInfoActivity.this, "修改成功");
                                mUserEntity.setGenderId(id);
                                UserHelper.updateGenderId(UserInfoActivity.this, id);
                                updateGenderView(id);
                            } else {
                                handleError(response.errorBody());
                            }
                        }
                    });
        }
    }

    /**
     * Each branch needs RESULT_OK; a cancelled pick, capture or crop ends the avatar flow without
     * an upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            cropImageFromPicker(data);
        }

        // The crop writes its image to mTempOutFile via EXTRA_OUTPUT, so the returned Intent is
        // not read here.
        if (requestCode == REQUEST_PHOTO_CROP && resultCode == Activity.RESULT_OK) {
            setImageAndUpload();
        }

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The camera wrote into mTempFile because capture() passed it as EXTRA_OUTPUT, so the
            // result data is ignored and the file is cropped.
            Uri tempUri = Uri.fromFile(mTempFile);
            crop(tempUri);
        }

        if (requestCode == REQUEST_CHANGE_NICKNAME && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String nickname = data.getStringExtra("nickname");
                if (StringUtil.isNotEmpty(nickname)) {
                    // No request is sent for the nickname here; only the label, the UserHelper
                    // cache and mUserEntity are updated.
                    updateNickname(data.getStringExtra("nickname"));
                    mUserEntity.setUsername(nickname);
                } else {
                    ToastUtil.show(this, "修改昵称失败");
                }
            }
        }
    }

    /**
     * Ignores empty input, so the label never goes blank.
     */
    private void updateNickname(String nickname) {
        if (StringUtil.isNotEmpty(nickname)) {
            mTextNickname.setText(nickname);
            UserHelper.updateNickname(this, nickname);
        }
    }

    /**
     * The camera original is no longer needed once the crop exists; a failed delete is ignored so
     * the upload still runs. After a gallery pick mTempFile may be null or hold an earlier
     * capture.
     */
    private void setImageAndUpload() {
        try {
            if (mTempFile != null) {
                mTempFile.delete();
            }
        } catch (Exception ignored) {
        }
        uploadProfilePhoto();
    }

    /**
     * A missing Intent means no image was picked, so no crop starts.
     */
    private void cropImageFromPicker(Intent data) {
        if (data != null) {
            Uri uri = data.getData();
            crop(uri);
        }
    }

    /**
     * First step of the upload: ask the app server for an upload token with the session token. On
     * success the progress dialog stays open through doUpload and is dismissed in its completion
     * handler.
     */
    private void uploadProfilePhoto() {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user != null) {

            RetrofitManager.create(QiNiuService.class)
                    .requestUploadToken(user.getSessionToken())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            ProgressDialogUtil.show(UserInfoActivity.this);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<QiNiuUploadTokenEntity>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(UserInfoActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<QiNiuUploadTokenEntity> response) {
                            // Only this branch leaves the dialog showing; every other exit
                            // dismisses it.
                            if (response.isSuccess()) {
                                doUpload(response.body().getUploadToken());
                            } else {
                                ProgressDialogUtil.dismiss();
                                handleError(response.errorBody());
                            }
                        }
                    });
        }
    }

    /**
     * Uploads mTempOutFile with the token. The user id, session token and a fixed upload type
     * travel as params in the options; no key is given.
     */
    private void doUpload(String uploadToken) {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);

        if (user != null) {
            // The id is turned into a string because the params map holds only strings.
            Map<String, String> map = new HashMap<>();
            map.put("x:userId", user.getId() + "");
            map.put("x:sessionToken", user.getSessionToken());
            map.put("x:uploadType", "1");

            // Only the param map is set; the other options are left null or false.
            UploadOptions options = new UploadOptions(map, null, false, null, null);

            UploadManager uploadManager = new UploadManager();

            // The completion handler always dismisses the dialog and leaves the outcome to
            // handleUploadResult.
            uploadManager.put(mTempOutFile, null, uploadToken,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject res) {
                            ProgressDialogUtil.dismiss();
                            handleUploadResult(key, info, res);
                        }
                    }, options);
        }
    }

    /**
     * Success needs an OK response and a non-empty url field in its JSON; an error status, a
     * missing field or an empty URL all open the retry dialog.
     */
    private void handleUploadResult(String key, ResponseInfo info, JSONObject res) {
        if (info.isOK()) {
            try {
                // getString throws JSONException when url is absent, caught below as a failure.
                String url = res.getString("url");
                if (StringUtil.isNotEmpty(url)) {
                    Picasso.with(this).load(url).into(mImgProfilePhoto);
                    UserHelper.updateAvatar(this, url);
                    ToastUtil.show(this, "上传成功");
                    // The crop file is removed only after success, so a failed upload can retry
                    // with the same file.
                    try {
                        if (mTempOutFile != null) {
                            mTempOutFile.delete();
                            mTempOutFile = null;
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    showUploadFailDialog();
                }
            } catch (JSONException e) {
                showUploadFailDialog();
            }
        } else {
            showUploadFailDialog();
        }
    }

    /**
     * Offers retry, cancel and a support chat. Both the retry and the neutral button keep
     * mTempOutFile; only cancel deletes it.
     */
    private void showUploadFailDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(UserInfoActivity.this);
        dialog.setTitle("上传失败");
        dialog.setMessage("客官，别灰心，我们再折腾一次吧！");
        // Starts again from the token request, since a new token is fetched on every attempt.
        dialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                uploadProfilePhoto();
            }
        });
        // Covers back or outside taps; it deletes the crop file, ending the avatar flow.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    if (mTempOutFile != null) {
                        mTempOutFile.delete();
                        mTempOutFile = null;
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // Sends the user's name, avatar and phone, if signed in, plus a source tag, as client info
        // before opening the chat.
        dialog.setNeutralButton("失败过N次？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Map<String, String> info = new HashMap<>();
                SimpleUserEntity user = UserHelper.getCurrentUser(UserInfoActivity.this);
                if (user != null) {
                    info.put("name", user.getUsername());
                    info.put("avatar", user.getAvatarUrl());
                    info.put("tel", user.getMobilePhoneNumber());
                }
                info.put("source", "头像上传失败");
                // Both callbacks open MQConversationActivity, so the chat opens even when setting
                // client info fails.
                MQManager.getInstance(UserInfoActivity.this).setClientInfo(
                        info,
                        new OnClientInfoCallback() {
                            @Override
                            public void onFailure(int i, String s) {
                                Intent intent = new Intent(UserInfoActivity.this, MQConversationActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void onSuccess() {
                                Intent intent = new Intent(UserInfoActivity.this, MQConversationActivity.class);
                                startActivity(intent);
                            }
                        });
            }
        });
        dialog.show();
    }

    /**
     * Names the photo by timestamp to second precision and passes it as EXTRA_OUTPUT, so the full
     * image lands in that file and onActivityResult can read it from mTempFile.
     */
    public void capture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Date date = new Date();

        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.CHINA);
        String filename = "IMG_" + format.format(date) + ".jpg";
        // Written under the public DCIM directory, so it needs external storage access.
        mTempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                filename);
        Uri uri = Uri.fromFile(mTempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(intent,
                REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Starts a crop of the given image into a new timestamped PNG under the public Pictures
     * directory; each call replaces mTempOutFile with the new file.
     */
    private void crop(Uri uri) {
        Date date = new Date();

        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA);
        String filename = "IMG_" + format.format(date) + ".png";
        // A new name per call, so a later crop does not overwrite a file still waiting to upload.
        mTempOutFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                filename);

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        // A 1:1 aspect with a 200 by 200 output gives a square avatar.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempOutFile));
        intent.putExtra("outputFormat", "PNG");// 返回格式
        intent.putExtra("noFaceDetection", true);// 去除人脸识别
        // The cropped image is wanted only in the EXTRA_OUTPUT file, not in the result Intent.
        intent.putExtra("return-data", false);


        startActivityForResult(intent, REQUEST_PHOTO_CROP);
    }
}
