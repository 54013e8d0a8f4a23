package com.lornelio.moviebox.customize;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.browser.BrowserUtils;
import com.lornelio.moviebox.listener.OnIOSStyleEditableDialogButtonClickListener;
import com.lornelio.moviebox.utils.ThumbnailLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class IOSStyleBookmarkEditableDialog extends Dialog
{
	private EditText m_etTitle=null;
	
	private String m_strTitle=null;
	private String m_strContent=null;
	private Context m_Context=null;
	private ThumbnailLoader m_loader;
	
	private OnIOSStyleEditableDialogButtonClickListener m_listenerOnIOSStyleEditableDialogButtonClick=null;
	
	public IOSStyleBookmarkEditableDialog(Context context,int theme,String title,String content,OnIOSStyleEditableDialogButtonClickListener listenerOnIOSStyleEditableDialogButtonClick,ThumbnailLoader loader)
	{ 
		super(context, theme);
		
		m_Context=context;
		m_strTitle=title;
		m_strContent=content;
		m_listenerOnIOSStyleEditableDialogButtonClick=listenerOnIOSStyleEditableDialogButtonClick;
		m_loader=loader;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_iosstyle_bookmark_editable_dialog);
		
		// init must run after setContentView because every findViewById here searches that layout.
		init();
	}
	
	protected void init()
	{
		TextView tv_message=(TextView)findViewById(R.id.tv_bookmark_url);
		tv_message.setText(m_strContent);
		
		m_etTitle=(EditText)findViewById(R.id.et_bookmark_title);
		m_etTitle.setText(m_strTitle);
		// Selecting the whole title lets the user's first keystroke replace it. This needs a
		// non-null title.
		m_etTitle.setSelection(0, m_strTitle.length());
		m_etTitle.setFocusable(true);
		
		// 获取图标
		ImageView iv_thumbnail=(ImageView)findViewById(R.id.iv_bookmark_thumb);
		
		try
		{
			// The favicon address is the content's domain name plus "/favicon.ico", wrapped with
			// the image loader's HTTP scheme. If building it or starting the load throws, the
			// bundled bookmark icon is shown instead.
			String webUrl=ImageDownloader.Scheme.HTTP.wrap(BrowserUtils.getDomainName(m_strContent)+"/favicon.ico");
			m_loader.displayThumbnail(webUrl, iv_thumbnail, false);
		}
		catch (Exception e) 
		{
			iv_thumbnail.setImageBitmap(BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.ic_browser_bookmark));
		}
		
		TextView btnCancel=(TextView)findViewById(R.id.tv_cancel);
		
		View.OnClickListener onClickListener_cancel=new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The dialog is dismissed before the listener runs, so the listener always sees it
				// closed.
				dismiss();
				m_listenerOnIOSStyleEditableDialogButtonClick.onCancel();
			}
		}; 	

		btnCancel.setOnClickListener(onClickListener_cancel);
		
		TextView btnOK=(TextView)findViewById(R.id.tv_ok);
		
		View.OnClickListener onClickListener_ok=new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
				// Passes the edit field's current text, not the title the dialog was created with.
				m_listenerOnIOSStyleEditableDialogButtonClick.onOk(m_etTitle.getText().toString());
			}
		};
		
		btnOK.setOnClickListener(onClickListener_ok);
	}
	
	

}
