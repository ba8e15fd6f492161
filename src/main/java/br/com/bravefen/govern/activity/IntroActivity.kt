/*
 * Runs a one-time onboarding carousel of five fixed pages in a ViewPager, with tab indicators, a
 * skip button and a next button. Each page is described by an IntroPage, which is handed to its
 * IntroPageFragment through the fragment arguments Bundle and read back in onCreate before the
 * view is built. Both the skip button and next on the last page go through finishIntro, which
 * records through Session that the intro was seen and then closes. Back presses are swallowed, so
 * those two buttons are the only ways out.
 */
package br.com.bravefen.govern.activity

import android.os.Bundle
import android.os.Vibrator
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.network.Session
import java.io.Serializable

class IntroActivity : AppCompatActivity() {

    private lateinit var intro: ViewPager
    private lateinit var pular: Button
    private lateinit var tablayout: TabLayout
    private lateinit var proximo: Button

    private fun finishIntro() {
        // The flag is recorded before finish(), so it is set whichever button ended the intro.
        Session.markIntroViewed(this)
        finish()
    }

    private fun initViews() {
        setContentView(R.layout.activity_intro)
        intro = (findViewById(R.id.intro) as ViewPager).apply {
            adapter = IntroPagerAdapter(supportFragmentManager)
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                // The vibrator is looked up with a safe cast, so a device without one simply gives
                // no feedback. Every page change, whether by swipe or by the next button, vibrates
                // for 20 ms.
                override fun onPageSelected(position: Int) {
                    (getSystemService("vibrator") as? Vibrator)?.vibrate(20)
                }
            })
        }
        pular = (findViewById(R.id.pular) as Button).apply { setOnClickListener { finishIntro() } }
        tablayout = (findViewById(R.id.tablayout) as TabLayout).apply { setupWithViewPager(intro) }
        proximo = (findViewById(R.id.proximo) as Button).apply {
            setOnClickListener {
                // Steps one page forward. With five pages, pressing on index 2 smooth-scrolls to
                // index 3. Pressing on index 4 gives 5, which is not below count, so the intro
                // ends instead.
                val position = intro.currentItem + 1
                if (position >= intro.adapter!!.count) {
                    finishIntro()
                } else {
                    intro.setCurrentItem(position, true)
                }
            }
        }
    }

    /**
     * Because super is not called, back does nothing, and the user must leave through pular or
     * proximo, which both mark the intro as viewed.
     */
    override fun onBackPressed() {
        // Suprime saída
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    /**
     * IntroPage is Serializable so that a whole page can be stored in a fragment's arguments
     * Bundle; imagem is a drawable resource id.
     */
    class IntroPage(
        val tipo: PageType,
        val imagem: Int,
        val titulo: String,
        val texto: String
    ) : Serializable {

        enum class PageType {
            IMAGEM, SCREENSHOT
        }
    }

    class IntroPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * This list fixes the page order. The adapter count, and therefore the last-page check in
         * proximo's listener, both come from its size.
         */
        private val pages: List<IntroPage> = listOf(
            IntroPage(
                IntroPage.PageType.IMAGEM,
                R.drawable.intro_1,
                "Bem vindo ao GOVERN",
                "Queremos te ajudar a transformar o nosso país através da política.\nSomos 100% apartidários."
            ),
            IntroPage(
                IntroPage.PageType.IMAGEM,
                R.drawable.intro_2,
                "Conheça seus representantes",
                "Siga o político que te representa nas esferas municipais, estaduais e federais."
            ),
            IntroPage(
                IntroPage.PageType.SCREENSHOT,
                R.drawable.intro_3,
                "Siga um político",
                "Para começar a acompanhar, pesquise o político do seu interesse e pressione o botão Seguir."
            ),
            IntroPage(
                IntroPage.PageType.IMAGEM,
                R.drawable.intro_4,
                "Mapa de denúncias",
                "Melhore a sua cidade, denunciando e acompanhando os principais problemas."
            ),
            IntroPage(
                IntroPage.PageType.SCREENSHOT,
                R.drawable.intro_5,
                "Adicionar uma denúncia",
                "Inclua uma denúncia tocando no botão (+) e selecionando a categoria desejada."
            )
        )

        override fun getItem(position: Int): Fragment? {
            // The pager only asks for positions from 0 up to getCount minus 1, so indexing pages
            // directly stays within range.
            return IntroPageFragment.newInstance(pages[position])
        }

        override fun getCount(): Int {
            return pages.size
        }
    }

    class IntroPageFragment : Fragment() {

        private lateinit var page: IntroPage

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The page type only selects the layout. Both layouts need views with the ids imagem,
            // titulo and texto, because each findViewById result is cast to a non-null type and a
            // missing view throws.
            val layout = when (page.tipo) {
                IntroPage.PageType.IMAGEM -> R.layout.fragment_intro_imagem
                IntroPage.PageType.SCREENSHOT -> R.layout.fragment_intro_screenshot
            }
            return inflater.inflate(layout, container, false).apply {
                (findViewById(R.id.imagem) as ImageView).apply {
                    setImageResource(page.imagem)
                }
                (findViewById(R.id.titulo) as TextView).apply {
                    text = page.titulo
                }
                (findViewById(R.id.texto) as TextView).apply {
                    text = page.texto
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Reading the page here works because the lifecycle calls onCreate before
            // onCreateView. The arguments Bundle is also kept when the system recreates the
            // fragment, so the page is restored without extra state saving. The !! throws if the
            // fragment was not built through newInstance.
            page = arguments!!.getSerializable(key()) as IntroPage
        }

        companion object {
            private var pageKey = "page"

            /**
             * This is the only way to build a fragment that has its page. It stores the page under
             * key(), so that onCreate reads it back with the same key.
             */
            fun newInstance(page: IntroPage): IntroPageFragment {
                return IntroPageFragment().apply {
                    val args = Bundle()
                    args.putSerializable(key(), page)
                    arguments = args
                }
            }

            fun key(): String {
                return pageKey
            }
        }
    }
}
