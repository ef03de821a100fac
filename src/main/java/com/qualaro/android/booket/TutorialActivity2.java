/*
 * Shows a fixed tutorial as a book in a CuteBook view. onCreate finds the view, then
 * createTutorialPages turns the bundled drawables into pages, adds covers and a blank page, and
 * reverses the list. The pages are passed with the rtl direction.
 */
package com.qualaro.android.booket;

import android.app.Activity;
import android.os.Bundle;

import com.qualaro.android.booket.customviews.CuteBook;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.pdfreader.modules.EBookPageImage;
import com.qualaro.android.booket.pdfreader.modules.PageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TutorialActivity2 extends Activity
	{
	CuteBookHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial2);

		initViews();

		List<EBookPage> webps = createTutorialPages();
		// The list comes back already reversed and is shown right to left.
		holder.cuteBook.showWebpPages(webps, "rtl");
		}

	public static List<EBookPage> createTutorialPages()
		{
		List<EBookPage> retBook = new ArrayList<EBookPage>();

		List<Integer> pages = new ArrayList<Integer>();

		pages.add(R.drawable.ti2);
		pages.add(R.drawable.ti3);
		pages.add(R.drawable.ti4);
		pages.add(R.drawable.ti5);
		pages.add(R.drawable.ti6);
		pages.add(R.drawable.ti7);
		pages.add(R.drawable.ti8);
		pages.add(R.drawable.ti9);
		pages.add(R.drawable.ti10);
		pages.add(R.drawable.ti11);
		pages.add(R.drawable.ti12);
		pages.add(R.drawable.ti13);
		pages.add(R.drawable.ti14);
		pages.add(R.drawable.ti15);

		PageInfo info = new PageInfo();
		info.height = 795;
		info.width = 429;

		for (int i = 0; i < pages.size(); i++)
			{
			EBookPage page = new EBookPage();
			page.image = new EBookPageImage();
			// The webp field holds the drawable resource id as a decimal string, not a path.
			page.image.webp = String.valueOf(pages.get(i));
			// Every page shares one PageInfo of 429 by 795, so changing it changes every page.
			page.info = info;
			retBook.add(page);
			}

		EBookPage firstPage = new EBookPage();
		firstPage.image = new EBookPageImage();
		firstPage.image.webp = String.valueOf(R.drawable.tfc);
		firstPage.info = info;

		EBookPage endPage = new EBookPage();
		endPage.image = new EBookPageImage();
		endPage.image.webp = String.valueOf(R.drawable.tbc);
		endPage.info = info;


		// Keeps the count of inner pages even by dropping the last one when it is odd; the 14
		// drawables above lose nothing, while 13 would become 12.
		if (retBook.size() > 0 && retBook.size() % 2 == 1)
			{
			retBook.remove(retBook.size() - 1);
			}

		// With 14 inner pages, the front cover, the pages, the back cover and the blank page make
		// 17; reversing then puts the blank page first and the front cover last.
		retBook.add(0, firstPage);
		retBook.add(endPage);
		retBook.add(new EBookPage()); // last whitespace page

		Collections.reverse(retBook);

		return retBook;
		}

	public void initViews()
		{
		holder = new CuteBookHolder();
		holder.cuteBook = (CuteBook) findViewById(R.id.cuteBook);
		}


	public static String lineNumber()
		{
		StackTraceElement[] trace = new Throwable().getStackTrace();
		return String.valueOf(trace[0].getLineNumber());
		}

	public static String lineTag()
		{
		StackTraceElement[] trace = new Throwable().getStackTrace();
		return String.valueOf(trace[0].getLineNumber()) + "-" + lineNumber();
		}

	/**
	 * Holds the CuteBook found by initViews, which onCreate calls before showing pages.
	 */
	public class CuteBookHolder
		{
		CuteBook cuteBook;
		}

	}
